/*
 * Feeds one template XML for the country code USA through ContentTemplateReceiver and checks what
 * gets built from it. The test's own ContentTemplateListener does the wiring: on each change it
 * walks the manager's templates, and for every active one it creates a provider from the Data
 * config and registers a presenter from the View config under the template id. The asserts then
 * check that exactly one provider was built, a map-based one, and that ContentTemplateResolver
 * finds the template's type and presenter by id.
 */
package com.quanotra.SmartEco.ContentTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvera.SmartGPS.AppStart;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MainEngineServiceParams;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.ContentTemplate.Presenter.ContentPresenterFactory;
import com.quanotra.SmartEco.ContentTemplate.Presenter.ContentPresenterManager;
import com.quanotra.SmartEco.ContentTemplate.Presenter.ContentPresenterPoi;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.Provider.MapBasedProvider;
import com.quanotra.SmartEco.Location.CountryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Content templates (job 37), a public call: the template for the current country reaches
 * ContentTemplateManager through ContentTemplateReceiver; its Data section gives a provider
 * (ContentProviderFactory) and its View section a presenter, which ContentTemplateResolver then
 * finds for the template's provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTemplateTest {
    /**
     * One template, id Places: its Data type MapBasedPOI yields a MapBasedProvider, and its View
     * type Poi yields a ContentPresenterPoi.
     */
    private static final String TEMPLATES = "<Templates><Template><Id>Places</Id><Type>Poi</Type>"
            + "<Data><Type>MapBasedPOI</Type><MapImageType>poi</MapImageType></Data>"
            + "<View><Type>Poi</Type></View></Template></Templates>";

    @Test
    public void countryTemplateGivesProviderAndPresenter() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Engine engine = AppStart.engine(app);
        EngineServiceParameters.registerInstance(new MainEngineServiceParams(app));

        // Only the engine and the application are given; the other arguments are null or false,
        // which is enough for a map-based provider.
        final ContentProviderFactory providers = new ContentProviderFactory(engine, null, null, null, null, null,
                null, null, null, null, false, false, app, null);
        final ContentPresenterFactory presenters = new ContentPresenterFactory(null, null, app);
        final List<LocalDataPointManager.Provider> built = new ArrayList<LocalDataPointManager.Provider>();
        final ContentTemplateManager templates = ContentTemplateManager.getInstance();
        // Added before the receiver is constructed: the asserts that follow show the template is
        // delivered during construction, so a listener added afterwards would miss the change.
        templates.addListener(new ContentTemplateManager.ContentTemplateListener() {
            @Override
            public void onContentTemplateChanged() {
                for (ContentTemplateManager.TemplateHolder template : templates.getTemplates()) {
                    if (template.isActive()) {
                        built.add(providers.create(template.getDataConfig()));
                        ContentPresenterManager.getInstance().addPresenter(
                                presenters.create(template.getViewConfig()), template.getId());
                    }
                }
            }
        });

        // The map is keyed by country code, and the CountryProvider is fixed to USA, so this entry
        // is the one applied.
        new ContentTemplateReceiver(Collections.singletonMap("USA", TEMPLATES),
                new CountryProvider(app, engine, "USA"));

        assertEquals(1, built.size());
        assertTrue(built.get(0) instanceof MapBasedProvider);
        // The id is written "places" here and "Places" below, and both resolve, so lookup by id
        // does not depend on case.
        assertEquals("Poi", ContentTemplateResolver.getContentTemplateType("places"));
        assertTrue(ContentTemplateResolver.getContentPresenter("Places") instanceof ContentPresenterPoi);
    }
}
