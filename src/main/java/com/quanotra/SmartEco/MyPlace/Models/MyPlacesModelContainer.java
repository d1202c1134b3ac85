/*
 * Creates one model per ModelType on first request and caches it, so all models share one
 * ModelSharedState holding the data store, search runner and search client, and one progress
 * listener. Each model class is instantiated by reflection through its constructor taking a
 * ConfigurationMode. The container then sets the shared state and calls initConfiguration. The
 * contact-details model is wired to the contacts model, which is created on demand if needed.
 * destroyModels destroys every cached model and empties the cache, so a later request builds new
 * models.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.SmartEco.MyPlace.Models.MyPlacesBaseModel.ISearchProgressListener;
import com.quanotra.SmartEco.MyPlace.Models.MyPlacesBaseModel.ModelSharedState;
import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration.ConfigurationMode;
import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration.ConfigurationSettings;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner.SearchClient;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Util.Logger;

import java.util.EnumMap;

public class MyPlacesModelContainer {
    private static final String TAG = "MyPlacesModelContainer";

    // configuration for the model; contains the model type and the class to be associated with it
    private static class ModelConfiguration {
        private final ModelType mModelType;
        private final Class mModelClass;

        ModelConfiguration(ModelType modelType, Class modelClass) {
            mModelType = modelType;
            mModelClass = modelClass;
        }

        /**
         * Any reflection failure, such as a class without a ConfigurationMode constructor or a
         * constructor that throws, is logged and gives null.
         */
        MyPlacesBaseModel constructInstance(MyPlacesConfiguration.ConfigurationMode configurationMode,
                                            ModelSharedState modelSharedState) {
            MyPlacesBaseModel newModel;
            try {
                newModel = (MyPlacesBaseModel) mModelClass.getConstructor(MyPlacesConfiguration.ConfigurationMode.class).newInstance(configurationMode);
            } catch (Exception e){
                Logger.e(TAG, " exception caught when trying to get the constructor [" + e + "]");
                e.printStackTrace();
                return null;
            }

            // The shared state is set before initConfiguration, and base destroy later reads the
            // search runner from it.
            newModel.mSharedState = modelSharedState;
            newModel.initConfiguration(configurationMode, mModelType);

            return newModel;
        }
    }

    // the types of models we expect to find. this is the externally visible model type
    public enum ModelType {
        MODEL_TYPE_SAVED_LOCATIONS,
        MODEL_TYPE_CONTACTS,
        MODEL_TYPE_SAVED_TRIPS,
        MODEL_TYPE_RECENTS,
        MODEL_TYPE_WISHLIST,
        MODEL_TYPE_CONTACT_DETAILS,
    }

    // the list of model configurations we accept
    static final ModelConfiguration[] mModelConfigurations = {
            new ModelConfiguration(ModelType.MODEL_TYPE_SAVED_LOCATIONS, MyPlacesSavedLocationsModel.class),
            new ModelConfiguration(ModelType.MODEL_TYPE_CONTACTS, MyPlacesContactsModel.class),
            new ModelConfiguration(ModelType.MODEL_TYPE_SAVED_TRIPS, MyPlacesSavedTripsModel.class),
            new ModelConfiguration(ModelType.MODEL_TYPE_WISHLIST, MyPlacesWishlistModel.class),
            new ModelConfiguration(ModelType.MODEL_TYPE_RECENTS, MyPlacesRecentsModel.class),
            new ModelConfiguration(ModelType.MODEL_TYPE_CONTACT_DETAILS, MyPlacesContactDetailsModel.class),
    };

    private final ModelSharedState mSharedState;
    /**
     * Holds at most one model per type.
     */
    private final EnumMap<ModelType, MyPlacesBaseModel> mCreatedModels;

    // the configuration we are running right now. Cache it so we can construct any models we need
    private final ConfigurationMode mConfigurationMode;
    private final ISearchProgressListener mSearchProgressListener;

    //
    // Ctor
    //
    public MyPlacesModelContainer(ConfigurationMode configMode,
                                  PersistenceSearchRunner searchRunner, SearchClient panelUpdateClient,
                                  DataStore dataStore, ISearchProgressListener searchProgressListener) {
        mConfigurationMode = configMode;

        // A single shared state serves every model this container creates.
        mSharedState = new ModelSharedState(dataStore, searchRunner, panelUpdateClient);
        mCreatedModels = new EnumMap<MyPlacesModelContainer.ModelType, MyPlacesBaseModel>(MyPlacesModelContainer.ModelType.class);

        mSearchProgressListener = searchProgressListener;
    }

    //
    // Public interface. Models are created on first request and cached
    //
    public MyPlacesBaseModel getModelForType(ModelType modelType) {
        // A cached model is returned at once in the else branch; only a newly built model goes on
        // to the wiring below.
        MyPlacesBaseModel retVal = mCreatedModels.get(modelType);
        if (retVal == null) {
            for (ModelConfiguration currentModel : mModelConfigurations) {
                if (currentModel.mModelType == modelType) {
                    retVal = currentModel.constructInstance(mConfigurationMode, mSharedState);
                    // For a new model there are no recent results yet, so setting the listener
                    // reports nothing.
                    retVal.setSearchProgressListener(mSearchProgressListener);
                    break;
                }
            }

            // Reached when no configuration matches, for example with a null type, since EnumMap
            // returns null for it.
            if (retVal == null) {
                // unsupported model type. this shouldn't happen
                throw new IllegalStateException();
            }

            // The model is cached before wiring, and the recursive call below asks for the
            // contacts type, so it never re-enters this branch for the details model.
            mCreatedModels.put(modelType, retVal);
        } else {
            // existing model.
            return retVal;
        }

        // The contact-details model gets the contacts model, which is created and cached here if
        // it does not exist yet; this wiring happens only when the details model is first built.
        if (modelType == ModelType.MODEL_TYPE_CONTACT_DETAILS) {

            MyPlacesContactsModel contactsModel = (MyPlacesContactsModel) getModelForType(ModelType.MODEL_TYPE_CONTACTS);
            ((MyPlacesContactDetailsModel) retVal).setContactsModel(contactsModel);
        }

        return retVal;
    }

    //
    // Get the initial model to be shown: the requested one, or else the first configured model
    //
    public MyPlacesBaseModel getInitialModelForConfiguration(ConfigurationSettings configSettings, ModelType requestedModelType) {
        // With a null requested type the first configuration, MODEL_TYPE_SAVED_LOCATIONS, is
        // returned. For MODEL_TYPE_RECENTS the loop records MODEL_TYPE_SAVED_LOCATIONS as the
        // fallback, passes three more entries and returns the recents model. The fallback is used
        // only when no entry matches.
        ModelType fallbackModel = null;

        for (ModelConfiguration modelConfiguration : mModelConfigurations) {
            if ((requestedModelType == null) || (modelConfiguration.mModelType == requestedModelType)) {
                return getModelForType(modelConfiguration.mModelType);
            } else {
                if (fallbackModel == null) {
                    fallbackModel = modelConfiguration.mModelType;
                }
            }
        }

        return (fallbackModel == null) ? null : getModelForType(fallbackModel);
    }

    //
    // Cleanup functionality
    //
    public void destroyModels() {
        // destroy the contained models
        for (MyPlacesBaseModel currentModel : mCreatedModels.values()) {
            if (currentModel != null) {
                // Each model drops its recent results and queued modifier and unregisters its
                // faked local IDs through the shared search runner.
                currentModel.destroy();
            }
        }
        // Clearing lets a later getModelForType build new models; the container itself still holds
        // the shared state.
        mCreatedModels.clear();
    }
}
