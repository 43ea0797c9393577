package com.privera.libhhganalytics;

import android.content.Context;

import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.privera.helios.HeliosClient;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton class to manage the API Gateway connections.
 */
@SuppressWarnings({ "PMD.AtLeastOneConstructor", "PMD.TooManyMethods", "PMD.BooleanGetMethodName" })
class ApiGatewayConnection
{
  private static final Logger LOGGER = Logger.getLogger(ApiGatewayConnection.class.getName());

  
  // SINGLETON - Instance definition.  This allows the singleton pattern to work properly.
  private static ApiGatewayConnection heliosApiConnection = null;

  // Configuration
  private static String apiKey = "";
  // Set only after EventCache.initialize returns 0, so a failed initialization is retried on the
  // next call.
  private static boolean bEventCacheInitialized = false;

  // Session specific stuff.

  // The app id attached to the events.
  private String appId       = "";

  // The userId, in case we need to send root level info to the server.
  private String userId      = "";

  // Used to group all the events together.
  private String sessionId   = "";

  // Used to send events to Helios.  Don't share this until it's created as we use a lazy constructor.
  private static HeliosClient client = null;

  /**
   * Constructor not to be called externally.
   */
  private ApiGatewayConnection()
  {
  }

  /**
   * Initialize the event cache.  This is done when we need it so that we don't have a performance hit at construction.
   * 
   * @return 0 if no error, else error code.
   */
  private static int initializeEventCache()
  {
    // Returns 0 on success. Failures are not remembered, so every caller retries the
    // initialization until it succeeds once.
    int iError = 0;

    // Check to see if initialized.
    if (bEventCacheInitialized)
    {
      // Already good.
      iError = 0;
    }
    else
    {
      // Try to initialize.
      iError = EventCache.initialize();

      // Check for success.
      if (0 == iError)
      {
        // Success, set the flag as well.
        bEventCacheInitialized = true;
      }
      else
      {
        // The caller decides what to do on failure; processEvent and flushCache skip their work.
        LOGGER.log(Level.WARNING, "Warning: Failed to initialize event cache: " + iError);
      }
    }

    return iError;
  }

  /**
   * This static method returns the only instance of the object API Gateway Connection.
   * 
   * @return The singleton of the API Connection object.
   */
  static ApiGatewayConnection getInstance()
  {
    // Check to see if we need to create the class singleton.
    if (null == heliosApiConnection)
    {
      // Try to initialize the EventCache, but we don't care if it fails.
      initializeEventCache();

      // Create the one instance of the API Gateway Connection.
      heliosApiConnection = new ApiGatewayConnection();

      // Update the send client for the event cache.
      EventCache.setSendClient(heliosApiConnection.getClient());
    }

    // Return the singleton.
    return heliosApiConnection;
  }

  /**
   * Passes the system configuration values on to the event cache.
   * 
   * @param iLimits The configuration values.
   */
  static void configureSystem(final int[] iLimits)
  {
    // Configure the EventCache.
    EventCache.configureSystem(iLimits);
  }

  /**
   * This method sets the android application context so we can get access to things like persistent storage.
   * 
   * @param oContext The android application context.
   */
  void setApplicationContext(final Context oContext)
  {
    // Only the event cache receives the context; this class keeps no reference to it.
    LOGGER.log(Level.INFO, "Initializing API Gateway.");

    // Hand the context over to the event cache.
    EventCache.setApplicationContext(oContext);
  }

  
  /**
   * Replaces the current API connection with a brand new connection.
   */
  void clearApiGatewayConnection()
  {
    // Create a new API Gateway instance.
    heliosApiConnection = new ApiGatewayConnection();
  }

  /**
   * This is called to stop the processing all together and to clean up the resources.
   */
  static void shutdown()
  {
    // Shutdown the event cache.
    EventCache.shutdown();
  }

  /**
   * Set the API key.
   * 
   * @param sParameterApiKey The new API key.
   */
  static void setApiKey(final String sParameterApiKey)
  {
    // Set the new key.
    apiKey = sParameterApiKey;
  }

  //
  // Helps with debugging known code issues.
  //
  /**
   * Used by __Debug_... methods as it needs the api key.
   * 
   * @return The API key which may be NULL.
   */
  static String getApiKey()
  {
    // Return what the key was or is currently set to be.
    return apiKey;
  }

  //
  // App ID.
  //
  /**
   * The app id is used for the Helios ledger call so we can track posts per app.
   * 
   * @param sParamAppId The application id.
   */
  void setAppId(final String sParamAppId)
  {
    // Check for NULL.
    if (null == sParamAppId)
    {
      // Clear it out.
      appId = "";
    }
    else
    {
      // Remember the new data.
      appId = sParamAppId;
    }

    // Remember the setting for the instances of event.
    EventCache.setAppId(appId);
  }

  /**
   * Get the current app id for the Helios system.
   * 
   * @return The current app id.
   */
  String getAppId()
  {
    // Never null once setAppId has run, because null is stored as an empty string.
    return appId;
  }

  //
  // User ID.
  //
  /**
   * This is the user id that is sent to Helios along with the root event.
   * 
   * @param sParamUserId The user id to log.
   */
  void setUserId(final String sParamUserId)
  {
    // Check for NULL.
    if (null == sParamUserId)
    {
      // Clear it out.
      userId = "";
    }
    else
    {
      // Remember the new data.
      userId = sParamUserId;
    }
  }

  /**
   * Get the current user id.
   * 
   * @return The current user id.
   */
  String getUserId()
  {
    // Unlike the app id, this is not forwarded to EventCache. Each Event reads it from here when
    // it is constructed.
    return userId;
  }

  //
  //   SESSION Id.
  //
  /**
   * Simply allows us to assign a sessionId to all events sent to Helios, so that they can be grouped together.
   */
  void createSessionId()
  {
    // Create a new GUID for the session Id.
    sessionId = UUID.randomUUID().toString();
    if (null == sessionId)
    {
      // There was an error.
      sessionId = "";
    }
  }

  /**
   * Clear out the session id.
   */
  void clearSessionId()
  {
    // Clear out the Id and it'll be re-created with the next event.
    sessionId = "";
  }

  /**
   * Return the session id to allow the events to be grouped together in the higher level classes.
   * 
   * @return The current session Id.
   */
  String getSessionId()
  {
    // Empty until createSessionId runs. An instance made by clearApiGatewayConnection also starts
    // with an empty session, app id and user id, while the static client and API key carry over.
    return sessionId;
  }

  /**
   * Get the client to make calls to the Helios API.
   * 
   * @return Interface to make the REST calls.
   */
  HeliosClient getClient()
  {
    // Check for one created.
    if (null == client)
    {
      // Nope, so create a new one.
      LOGGER.log(Level.INFO, "Creating Helios API Gateway Client.");

      // Create the ClientFactory.
      final ApiClientFactory oClientFactory = new ApiClientFactory();

      // Set the API key.
      oClientFactory.apiKey(apiKey);

      // And create the client.
      client = oClientFactory.build(HeliosClient.class);
    }

    // The client is static and built only once, with whatever API key is set at that moment. A
    // later setApiKey does not rebuild it. getInstance builds it on first use, so the key has to
    // be set before the first getInstance call.
    return client;
  }

  /**
   * This is a wrapper around the call to the event cache, but this class checks to see if the event cache is
   * initialized first.
   * 
   * @param oEvent The event to cache up.
   */
  void processEvent(final Event oEvent)
  {
    // Check for a null.
    if (null == oEvent)
    {
      // A null event is logged and dropped. A valid event is also dropped when the event cache
      // cannot be initialized.
      LOGGER.log(Level.SEVERE, "Error: Trying to process null event.");
    }
    else if (0 == initializeEventCache())
    {
      // Process the event.
      EventCache.addEventToQueue(oEvent);
    }
  }

  /**
   * This is a wrapper around the call to the event cache, but this class checks to see if initialized first.
   */
  void flushCache()
  {
    // The flush is skipped when the event cache cannot be initialized.
    if (0 == initializeEventCache())
    {
      // Flush the event cache manually / directly.
      EventCache.flushEvents();
    }
  }
}
