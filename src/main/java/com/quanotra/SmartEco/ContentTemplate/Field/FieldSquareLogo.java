/*
 * Image field that passes its config and the "Logo" key to FieldImageBase.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;

public class FieldSquareLogo extends FieldImageBase
{
    public static final String FIELD_ID = "FieldSquareLogo";

    public FieldSquareLogo(CommonConfig config)
    {
        super(config, "Logo");
    }
}
