package com.quanotra.avrcpproxy.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A command that IAVRCPProxy passes across the binder. The callers give it no content, so nothing
 * is written to the Parcel.
 */
public class AVRCPCommand implements Parcelable
{
    public static final Parcelable.Creator<AVRCPCommand> CREATOR = new Parcelable.Creator<AVRCPCommand>()
    {
        public AVRCPCommand createFromParcel(Parcel source)
        {
            return new AVRCPCommand();
        }

        public AVRCPCommand[] newArray(int size)
        {
            return new AVRCPCommand[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
    }
}
