/*
 * Image field that passes its config and the "Background" key to FieldImageBase.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;

public class FieldSquareBackground extends FieldImageBase
{
    public static final String FIELD_ID = "FieldSquareBackground";

    public FieldSquareBackground(CommonConfig config)
    {
        super(config, "Background");
    }
}
