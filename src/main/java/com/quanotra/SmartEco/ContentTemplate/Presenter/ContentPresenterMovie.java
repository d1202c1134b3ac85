/*
 * Presenter for movie content: construction registers eight named fields for title, rating, image,
 * media type, square logo, square background, empty-square background and square status. Five of
 * them take a sub-configuration looked up under their own registration name, so a spec without
 * that entry hands them null.
 */
package com.quanotra.SmartEco.ContentTemplate.Presenter;

import android.content.Context;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldEmptySquareBackground;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldMovieImage;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldMovieMediaType;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldMovieRating;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldMovieTitle;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldSquareBackground;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldSquareLogo;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldSquareStatus;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.SquareStatus;

public class ContentPresenterMovie extends ContentPresenterBase {
    private final SquareStatus mSquareStatus;

    public ContentPresenterMovie(CommonConfig config, Context context, IResourceProvider resourceProvider, SquareStatus squareStatus) throws CommonConfig.ConfigurationException {
        super(context);
        // Assigned ahead of configure, which passes it to FieldSquareStatus; swapping these two
        // lines would give that field null.
        mSquareStatus = squareStatus;
        configure(config);
    }

    @Override
    public String getContentTemplateType() {
        return "Movie";
    }

    /**
     * Fields are registered in a fixed order; a ConfigurationException from any step leaves the
     * presenter unbuilt, and through the factory the caller gets null.
     */
    private void configure(CommonConfig config) throws CommonConfig.ConfigurationException {
        addField("FieldMovieTitle", new FieldMovieTitle());
        addField("FieldMovieRating", new FieldMovieRating());
        addField("FieldMovieImage", new FieldMovieImage(getConfig(config, "FieldMovieImage")));
        addField("FieldMovieMediaType", new FieldMovieMediaType());
        addField("FieldSquareLogo", new FieldSquareLogo(getConfig(config, "FieldSquareLogo")));
        addField("FieldSquareBackground", new FieldSquareBackground(getConfig(config, "FieldSquareBackground")));
        addField("FieldEmptySquareBackground", new FieldEmptySquareBackground(getConfig(config, "FieldEmptySquareBackground")));
        addField("FieldSquareStatus", new FieldSquareStatus(mSquareStatus, getConfig(config, "FieldSquareStatus")));
    }
}
