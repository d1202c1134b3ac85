/*
 * An image field whose drawable name comes from the Background entry of the given configuration.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;

public class FieldEmptySquareBackground extends FieldImageBase{
    public static final String FIELD_ID = "FieldEmptySquareBackground";

    public FieldEmptySquareBackground(CommonConfig config) {
        super(config, "Background");
    }
}
