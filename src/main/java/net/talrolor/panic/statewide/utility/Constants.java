/*
 * Central holder for backend endpoint URLs, fixed links, intent action strings and request codes
 * used across the app. Both API base URLs can be overridden through JVM system properties. Every
 * endpoint URL below is built from APP_BASE_URL once, when the class initialises.
 */
package net.talrolor.panic.statewide.utility;

public class Constants {

    /**
     * Declared first so it is set before the endpoint fields that concatenate it; assigning it at
     * runtime later does not rebuild those URLs.
     */
    public static String APP_BASE_URL = System.getProperty("app.base.url", "https://app-backend.example/state-division/api/");
    /**
     * Read from the maps.api.url system property, falling back to the public Maps API root; no
     * field here appends to it.
     */
    public static String MAPS_API_URL = System.getProperty("maps.api.url", "https://maps.googleapis.com/maps/api/");
    public static String PANIC_ACTIVATE_URL = APP_BASE_URL + "log_activation_details.php";
    public static String REGISTRATION_URL = APP_BASE_URL + "user_registration.php";
    public static String GET_USER_DETAILS_URL = APP_BASE_URL + "get_user_details.php";
    public static String PANIC_DEACTIVATE_URL = APP_BASE_URL + "deactivate.php";
    public static String GET_CRIMES_URL = APP_BASE_URL + "get_crimes.php";
    public static String ADD_CRIMES_URL = APP_BASE_URL + "add_crime.php";
    public static String PPP_URL = APP_BASE_URL + "add_token.php";
    public static String GET_SHARE_CRIME_URL = APP_BASE_URL + "get_crime_map.php";
    public static String RESPONDER_LOGIN_URL = APP_BASE_URL + "responder_login.php";
    public static String RESPONDER_GET_COMPANIES_URL = APP_BASE_URL + "get_securiry_companies.php";
    public static String RESPONDER_UPDATE_URL = APP_BASE_URL + "responder_update.php";
    public static String RESPONDER_REGISTRATION_URL = APP_BASE_URL + "responder_registration.php";
    public static String RESPONDER_NOTIFY_URL = APP_BASE_URL + "responder_notify.php";

    public static String RESPONDER_AUTO_LOGIN_LOGOUT_URL = APP_BASE_URL + "responder_logout_auto_login.php";
    public static String RESPONDER_DISTANCE_URL = APP_BASE_URL + "responder_distance.php";

    public static final String TERMS_OF_USE_URL = "http://terms-host.example/terms_and_conditions.html";
    public static final String PRIVACY_POLICY_URL = "https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID";

    public static String APP_SECURITY_ID="";
    public static final String SECURITY_COMPANY_NAME="Partner A";

    /**
     * Interface fields are implicitly public, static and final, so these action strings cannot be
     * reassigned. WearService tags its PressButton launch with WEAR_START_ACTION.
     */
    public interface ACTION {
        public static String MAIN_ACTION = "com.truiton.foregroundservice.action.main";
        public static String WEAR_START_ACTION = "com.truiton.foregroundservice.action.stopforeground";
        public static String ACTIVATE_PANIC = "com.panic.action.activate";
        public static String ACTIVATE_RESPONDER = "com.panic.action.responder";
    }

    /**
     * A compile-time constant, so it is inlined into any code that reads it.
     */
    public static final int CALLING_REQUEST_CODE = 100;
}
