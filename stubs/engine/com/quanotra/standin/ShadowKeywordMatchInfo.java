/*
 * Stand-in for the native engine (libEML): KeywordMatchInfo. Holds where the words of a search text
 * matched one address component: a start and a length in code points per word.
 */
package com.quanotra.standin;

import com.quanotra.EML.Searching.KeywordMatchInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(KeywordMatchInfo.class)
public class ShadowKeywordMatchInfo
{
    private List<int[]> mMatches;

    static KeywordMatchInfo create(List<int[]> matches)
    {
        KeywordMatchInfo info = ShadowEngine.create(KeywordMatchInfo.class);
        ((ShadowKeywordMatchInfo) Shadow.extract(info)).mMatches = new ArrayList<int[]>(matches);
        return info;
    }

    @Implementation
    protected long getCount()
    {
        return mMatches.size();
    }

    @Implementation
    protected long getStart(long index)
    {
        return mMatches.get((int) index)[0];
    }

    @Implementation
    protected long getLength(long index)
    {
        return mMatches.get((int) index)[1];
    }

    @Implementation
    protected boolean isValid()
    {
        return true;
    }
}
