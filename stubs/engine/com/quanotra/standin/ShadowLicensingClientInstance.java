/*
 * Stand-in for the licensing client and the licensing server behind it (libEML's
 * LicensingClientInstance). The server always refuses: each request is answered on a thread of
 * its own, as the network would, with a response whose error code is a refusal:
 *   add user (and PND)        GeneralFailure
 *   authenticate (and PND)    LoginFailed
 *   get licences              LoginRequired (no licence is ever sent)
 *   add purchase              LoginRequired
 *   get store config          GeneralFailure
 * Responses carry no tokens, licences or store config. The handler is the one whose native adapter
 * (ResponseHandlerAdapter) the request names.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.InAppStore.LicensingClient.ILicensingClientResponseHandler;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientInstance;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAddPurchaseResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAddUserResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAuthenticateResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerGetLicensesResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerGetStoreConfigResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

@Implements(LicensingClientInstance.class)
public class ShadowLicensingClientInstance
{
    /** The response handlers that native adapters stand for, by adapter id. */
    @Implements(ILicensingClientResponseHandler.NativeAdapter.class)
    public static class ResponseHandlerAdapter
    {
        private static final Map<Integer, ILicensingClientResponseHandler> smHandlers =
                new ConcurrentHashMap<Integer, ILicensingClientResponseHandler>();

        @Resetter
        public static void reset()
        {
            smHandlers.clear();
        }

        @Implementation
        protected static int createNativeStub(ILicensingClientResponseHandler handler)
        {
            int id = ShadowEngine.nextID();
            smHandlers.put(id, handler);
            return id;
        }

        @Implementation
        protected static void destroyNativeStub(int id)
        {
            smHandlers.remove(id);
        }

        static ILicensingClientResponseHandler handlerOf(ILicensingClientResponseHandler.NativeAdapter adapter)
        {
            return smHandlers.get(ReflectionHelpers.<Integer>getField(adapter, "mNativeID"));
        }
    }

    @Implements(LicensingServerAddUserResponse.class)
    public static class AddUserResponse
    {
        @Implementation
        protected LicensingClientErrorCodes getErrorCode()
        {
            return LicensingClientErrorCodes.GeneralFailure;
        }
    }

    @Implements(LicensingServerAuthenticateResponse.class)
    public static class AuthenticateResponse
    {
        @Implementation
        protected LicensingClientErrorCodes getErrorCode()
        {
            return LicensingClientErrorCodes.LoginFailed;
        }
    }

    @Implements(LicensingServerGetLicensesResponse.class)
    public static class GetLicensesResponse
    {
        @Implementation
        protected LicensingClientErrorCodes getErrorCode()
        {
            return LicensingClientErrorCodes.LoginRequired;
        }
    }

    @Implements(LicensingServerAddPurchaseResponse.class)
    public static class AddPurchaseResponse
    {
        @Implementation
        protected LicensingClientErrorCodes getErrorCode()
        {
            return LicensingClientErrorCodes.LoginRequired;
        }
    }

    @Implements(LicensingServerGetStoreConfigResponse.class)
    public static class GetStoreConfigResponse
    {
        @Implementation
        protected LicensingClientErrorCodes getErrorCode()
        {
            return LicensingClientErrorCodes.GeneralFailure;
        }
    }

    @Implementation
    protected static LicensingClientInstance createInstance()
    {
        return ShadowEngine.create(LicensingClientInstance.class);
    }

    @Implementation
    protected void sendAuthenticateRequest(String userName, String password, String applicationID,
            String applicationVersion, String cmApiKey, ILicensingClientResponseHandler.NativeAdapter adapter)
    {
        answer(adapter, h -> h.onLicensingServerAuthenticateResponse(ShadowEngine.create(LicensingServerAuthenticateResponse.class)));
    }

    @Implementation
    protected void sendAddUserRequest(String userName, String password, String firstName, String lastName,
            String countryCode, String languageCode, String applicationID, String applicationVersion, String cmApiKey,
            ILicensingClientResponseHandler.NativeAdapter adapter)
    {
        answer(adapter, h -> h.onLicensingServerAddUserResponse(ShadowEngine.create(LicensingServerAddUserResponse.class)));
    }

    @Implementation
    protected void sendAuthenticatePNDRequest(String userName, String password, String modelNumber,
            String modelName, String cmApiKey, long firstFix, ILicensingClientResponseHandler.NativeAdapter adapter)
    {
        answer(adapter, h -> h.onLicensingServerAuthenticateResponse(ShadowEngine.create(LicensingServerAuthenticateResponse.class)));
    }

    @Implementation
    protected void sendAddUserPNDRequest(String userName, String password, String firstName, String lastName,
            String countryCode, String languageCode, String modelNumber, String modelName, String cmApiKey, long firstFix,
            ILicensingClientResponseHandler.NativeAdapter adapter)
    {
        answer(adapter, h -> h.onLicensingServerAddUserResponse(ShadowEngine.create(LicensingServerAddUserResponse.class)));
    }

    @Implementation
    protected void sendGetStoreConfigRequest(String languageCode, String applicationID, String applicationVersion,
            String deviceClass, String capabilities, ILicensingClientResponseHandler.NativeAdapter adapter)
    {
        answer(adapter, h -> h.onLicensingServerGetStoreConfigResponse(ShadowEngine.create(LicensingServerGetStoreConfigResponse.class)));
    }

    @Implementation
    protected void sendGetLicensesRequest(ILicensingClientResponseHandler.NativeAdapter adapter)
    {
        answer(adapter, h -> h.onLicensingServerGetLicensesResponse(ShadowEngine.create(LicensingServerGetLicensesResponse.class)));
    }

    @Implementation
    protected void sendAddPurchaseRequest(String productID, String receiptType, String receipt,
            ILicensingClientResponseHandler.NativeAdapter adapter)
    {
        answer(adapter, h -> h.onLicensingServerAddPurchaseResponse(ShadowEngine.create(LicensingServerAddPurchaseResponse.class)));
    }

    private static void answer(ILicensingClientResponseHandler.NativeAdapter adapter, Consumer<ILicensingClientResponseHandler> delivery)
    {
        final ILicensingClientResponseHandler handler = ResponseHandlerAdapter.handlerOf(adapter);
        if (handler != null)
        {
            new Thread(() -> delivery.accept(handler), "LicensingClient").start();
        }
    }
}
