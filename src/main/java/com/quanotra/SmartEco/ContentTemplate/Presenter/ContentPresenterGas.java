/*
 * Presenter for gas-station content: construction registers nine named fields covering brand,
 * price, logo, address, phone, distance with its unit, square status and empty-square background.
 * Only the status and empty-background fields get their own sub-configuration, looked up under the
 * same name they are registered with; the logo field draws on the resource provider and the status
 * field on the shared square status.
 */
package com.quanotra.SmartEco.ContentTemplate.Presenter;

import android.content.Context;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldAddress;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldDistance;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldDistanceUnit;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldEmptySquareBackground;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldGasBrand;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldGasLogo;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldGasPrice;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldPhone;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldSquareStatus;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.SquareStatus;

public class ContentPresenterGas extends ContentPresenterBase {

    private final SquareStatus mSquareStatus;
    private final IResourceProvider mResourceProvider;

    public ContentPresenterGas(CommonConfig config, Context context, IResourceProvider resourceProvider, SquareStatus squareStatus) throws CommonConfig.ConfigurationException {
        // Both members are assigned before configure runs because configure passes them into
        // FieldGasLogo and FieldSquareStatus; reversing the order would hand those fields null.
        super(context);
        mSquareStatus = squareStatus;
        mResourceProvider = resourceProvider;
        configure(config);
    }

    @Override
    public String getContentTemplateType() {
        return "Gas";
    }

    /**
     * Any ConfigurationException raised here leaves the constructor, and the factory reports it as
     * a null presenter.
     */
    private void configure(CommonConfig config) throws CommonConfig.ConfigurationException {
        addField("FieldGasBrand", new FieldGasBrand());
        addField("FieldGasPrice", new FieldGasPrice());
        addField("FieldGasLogo", new FieldGasLogo(mResourceProvider));
        addField("FieldAddress", new FieldAddress());
        addField("FieldPhone", new FieldPhone());
        addField("FieldDistance", new FieldDistance());
        addField("FieldDistanceUnit", new FieldDistanceUnit());
        addField("FieldSquareStatus", new FieldSquareStatus(mSquareStatus, getConfig(config, "FieldSquareStatus")));
        addField("FieldEmptySquareBackground", new FieldEmptySquareBackground(getConfig(config, "FieldEmptySquareBackground")));
    }

}
