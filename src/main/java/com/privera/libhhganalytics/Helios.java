package com.privera.libhhganalytics;

import android.content.Context;
import android.support.annotation.Nullable;

import com.privera.helios.model.LedgerEventsItemEventParamsDevice;
import com.privera.helios.model.LedgerEventsItemEventParamsUser;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helios is the central point of all interactions with the analytics engine for APIGateway.
 */
@SuppressWarnings({ "PMD.ExcessiveImports", "PMD.TooManyMethods", "PMD.ImmutableField", "PMD.BooleanGetMethodName",
                    "PMD.AvoidFieldNameMatchingMethodName", "PMD.AvoidDeeplyNestedIfStmts" })
public class Helios
{
  private static final Logger LOGGER = Logger.getLogger(Helios.class.getName());

  // Event strings.
  private static final String EVENT_SESSION              = "_Session";
  // Built-in names start with an underscore. transformNameNoUnderscore prefixes caller names that
  // start with one, so they cannot match these.
  private static final String EVENT_MISSION_START        = "_MissionStart";
  private static final String EVENT_MISSION_END          = "_MissionEnd";
  private static final String EVENT_FTUE_STEP            = "_FtueStep";
  private static final String EVENT_TUTORIAL_COMPLETE    = "_TutorialComplete";
  private static final String EVENT_PURCHASE_IAP         = "_PurchaseIap";
  private static final String EVENT_TAPJOY_REWARD        = "_TapjoyReward";
  private static final String EVENT_SUPERSONIC_REWARD    = "_SupersonicReward";
  private static final String EVENT_PROGRESSION          = "_Progression";
  private static final String EVENT_UI_VIEW              = "_UiView";
  private static final String EVENT_UI_CLICK             = "_UiClick";
  private static final String EVENT_ADVERTISEMENT        = "_Advertisement";
  private static final String EVENT_PURCHASE             = "_Purchase";
  private static final String EVENT_COLLECT_EARNINGS     = "_CollectEarnings";
  private static final String EVENT_USER_SESSION         = "_UserSession";

  // Instance strings.
  private static final String INSTANCE_SESSION_GAME_LAUNCH = "_gameLaunch";
  // Instance keys are passed as they are, without transformNameNoUnderscore.
  private static final String INSTANCE_SESSION_GAME_CLOSE  = "_gameClose";
  private static final String INSTANCE_USER_SESSION_START  = "_start";
  private static final String INSTANCE_USER_SESSION_END    = "_end";
  private static final String INSTANCE_USER_SESSION_UPDATE    = "_update";
  private static final String INSTANCE_PROGRESSION_CAMPAIGN = "_campaign";
  private static final String INSTANCE_PROGRESSION_USER     = "_user";

  // Event parameter values.
  private static final String PARAMETER_REVENUE_AMOUNT    = "_revenue_amount";

  private static final String PARAMETER_NEW_LEVEL         = "_new_level";
  private static final String PARAMETER_PREVIOUS_LEVEL    = "_previous_level";

  private static final String PARAMETER_AD_NAME           = "_ad_name";

  private static final String PARAMETER_PROGRESSION_NAME    = "_progression_name";

  private static final String PARAMETER_PROGRESSION_TARGET  = "_target";
  private static final String PARAMETER_PROGRESSION_CURRENT = "_curr";
  private static final String PARAMETER_PROGRESSION_DELTA   = "_delta";
  private static final String PARAMETER_PROGRESSION_MAX     = "_max";

  private static final String PARAMETER_UI_BUTTON_NAME      = "_button_name";

  // The current protocol version used by Helios.
  private static final String VERSION                     = "2.0.0";

  // Changed only through activateUser. deviceInfo stays null until configureDevice runs, so events
  // created before that carry no device section.
  private User currentUser                               = null;
  private LedgerEventsItemEventParamsDevice deviceInfo   = null;

  
  /**
   * Constructor for use without an application context.
   * 
   * @param sParamAppId The application Id or title.
   * @param sParamApiKey The api key used to gain access for this app.
   */
  public Helios(final String sParamAppId, final String sParamApiKey)
  {
    // The API key is set before getInstance because the first getInstance call builds the static
    // client with the current key. A key set after that is not used by the client.
    LOGGER.log(Level.INFO, "Creating Helios API (no context).");

    // Set the api key before the rest.
    ApiGatewayConnection.setApiKey(sParamApiKey);

    // Access the singleton for the connection.
    final ApiGatewayConnection oApiConnection = ApiGatewayConnection.getInstance();

    // 1. Assign the new app id.
    oApiConnection.setAppId(sParamAppId);
  }

  
  /**
   * Constructor with the android application context.
   * 
   * @param sParamAppId The application Id or title.
   * @param sParamApiKey The api key used to gain access for this app.
   * @param oParameterApplicationContext The android application context.
   */
  public Helios(final String sParamAppId,
                final String sParamApiKey,
                final Context oParameterApplicationContext)
  {
    // Same order as the other constructor: the key must come before the first getInstance call.
    LOGGER.log(Level.INFO, "Creating Helios API.");

    // Set the api key before the rest.
    ApiGatewayConnection.setApiKey(sParamApiKey);

    // Access the singleton for the connection.
    final ApiGatewayConnection oApiConnection = ApiGatewayConnection.getInstance();

    // 1. Assign the new app id.
    oApiConnection.setAppId(sParamAppId);

    // 2. Assign the android application context so we can access shared preferences and other similar resources.
    if (null != oParameterApplicationContext)
    {
      // A null context is skipped, which leaves any context set earlier in place.
      oApiConnection.setApplicationContext(oParameterApplicationContext);
    }
  }

  
  /**
   * Passes the system configuration values on to the api gateway connection.
   * 
   * @param iLimits The configuration values.
   */
  public static void configureSystem(final int[] iLimits)
  {
    // Static, so it can be called before any Helios object exists.
    LOGGER.log(Level.INFO, "Configuring Helios System.");

    // Configure the system calls in the api gateway connection.
    ApiGatewayConnection.configureSystem(iLimits);
  }

  /**
   * Passes the object configuration values on to the api gateway connection, the same way as configureSystem.
   * 
   * @param iLimits The configuration values.
   */
  public void configureObjects(final int[] iLimits)
  {
    // Sends the values to the same configureSystem call as the static method.
    LOGGER.log(Level.INFO, "Configuring Helios Objects.");

    // Configure the system calls in the api gateway connection.
    ApiGatewayConnection.configureSystem(iLimits);
  }

  /**
   * This sets up the device info object for the device the end user is using.
   * 
   * @param sDeviceId The unique device identifier.
   * @param sDeviceModel The device hardware model identifier.
   * @param sDeviceVersion The version of the device hardware.
   * @param sDeviceVendorId The vendor specific id.
   * @param sDeviceAdId The Android AD id.
   * @param bLimitAdTracking The Android limit AD tracking device setting, currently unused.
   */
  public void configureDevice(final String sDeviceId,
                              final String sDeviceModel,
                              final String sDeviceVersion,
                              final String sDeviceVendorId,
                              final String sDeviceAdId,
                              final boolean bLimitAdTracking)
  {
    // Every call overwrites all five fields. A null argument becomes an empty string, never a
    // left-over value.
    LOGGER.log(Level.INFO, "Configuring Helios Device.");

    // Grab / build up the device class on demand.
    if (null == deviceInfo)
    {
      // Created once and then updated in place by later calls.
      deviceInfo = new LedgerEventsItemEventParamsDevice();
    }

    // Check for the device id.
    if (null == sDeviceId)
    {
      deviceInfo.setId("");
    }
    else
    {
      // Set the id.
      deviceInfo.setId(sDeviceId);
    }

    // Check for the device model.
    if (null == sDeviceModel)
    {
      deviceInfo.setModel("");
    }
    else
    {
      // Set the model.
      deviceInfo.setModel(sDeviceModel);
    }

    // Check for the device version.
    if (null == sDeviceVersion)
    {
      deviceInfo.setVersion("");
    }
    else
    {
      // Set the version.
      deviceInfo.setVersion(sDeviceVersion);
    }

    // Check for the device vendor id.
    if (null == sDeviceVendorId)
    {
      deviceInfo.setVendorId("");
    }
    else
    {
      // Set the vendor id.
      deviceInfo.setVendorId(sDeviceVendorId);
    }

    // Check for the android device ad id.
    if (null == sDeviceAdId)
    {
      deviceInfo.setAdId("");
    }
    else
    {
      // Set the ad id.
      deviceInfo.setAdId(sDeviceAdId);
    }

    //
    // NOTE: bLimitAdTracking is not assigned.
    //
  }

  /**
   * This call stops the processing of data events and cleans up the resources.
   */
  public void shutdown()
  {
    // Shutdown, but don't care if this fails.
    try
    {
      // Any exception is printed and swallowed, so shutdown never throws to the caller.
      ApiGatewayConnection.shutdown();
    }
    catch (Exception oException)
    {
      oException.printStackTrace();
    }
  }

  //
  ///
  // Begin set user id.
  ///
  //
  /**
   * Creates a new user with the given id.
   * 
   * @param sParamUserId The new user id.
   * @return User A user object to control the user's web event calls based on the metadata.
   */
  public User newUser(@Nullable final String sParamUserId)
  {
    // We just create the user from a constructor, then no one else can do these without it.
    return new User(sParamUserId, this);
  }

  /**
   * Returns the currently active user.
   * 
   * @return User The current user, or null if there is none.
   */
  @Nullable
  public User getCurrentUser()
  {
    // Null until activateUser has been given a user, and null again after activateUser(null).
    return currentUser;
  }

  /**
   * This method tells the event cache to immediately send the events.
   */
  public void flushCache()
  {
    try
    {
      // Flush the event cache manually / directly.
      ApiGatewayConnection.getInstance().flushCache();
    }
    catch (Exception oException)
    {
      oException.printStackTrace();
    }
  }

  //
  ///
  // Build up the new "New* API"
  ///
  //
  /**
   * This is a friendly method to allow creating new events.  Calling Record is required to actually send the
   * event.
   * 
   * @param sName The event name.
   * @param sInstance The event instance.
   * @return Event The event object for safe chaining.
   */
  public Event newEvent(final String sName, final String sInstance)
  {
    // Both the name and the instance go through the underscore transform; the event is not
    // recorded until record() is called.
    return createEvent(transformNameNoUnderscore(sName), transformNameNoUnderscore(sInstance));
  }

  //
  ///
  // Start actual Helios API here.
  ///
  //
  /**
   * Flushes the cache and records the game launch session event.
   */
  public void gameLaunch()
  {
    // The flush runs before the launch event is created so that events queued earlier go out ahead
    // of it.
    try
    {
      // Before we start sending events, send any events from before this one.
      flushCache();

      // Setup the event to be created for processing.
      final Event oSessionStart = createEvent(EVENT_SESSION, INSTANCE_SESSION_GAME_LAUNCH);

      // Check for an event created.
      if (null != oSessionStart)
      {
        // Ready to roll, so send it on the same path everything else will be doing it.
        oSessionStart.record();
      }
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }
  }

  /**
   * Records the game close session event and flushes the cache.
   *
   * @param needsEventGuarantees If true, waits up to 500 milliseconds afterwards to give the events a chance to be
   *                             sent.
   */
  public void gameClose(final boolean needsEventGuarantees)
  {
    // The close event is recorded before the flush so that it is sent in that same flush.
    try
    {
      // Setup the event in anticipation of success.
      final Event oSessionClose = createEvent(EVENT_SESSION, INSTANCE_SESSION_GAME_CLOSE);

      // Check for an event created.
      if (null != oSessionClose)
      {
        // Ready to roll, so send it on the same path everything else will be doing it.
        oSessionClose.record();
      }

      // Try to get our data out before closing as well.
      flushCache();

      // Without the wait the method returns as soon as the flush has been requested.
      if (needsEventGuarantees)
      {
        // Forces a short delay of up to 500 milliseconds to allow the last event to be sent.
        sleep500Milliseconds();
      }
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }
  }

  // Closes without waiting for the events to be sent.
  public void gameClose()
  {
    // Same as gameClose(false): the close event is recorded and flushed, with no wait.
    gameClose(false);
  }


  /**
   * Identifies when a player has started a mission.
   * 
   * @param sSubEventName The name of the sub event type or mission name the user started.
   * @return Event Each Event call is to return an event so that an end event could optionally be fired.
   */
  public Event missionStart(final String sSubEventName)
  {
    // The returned event is not recorded; the caller has to call record() on it, and it may be
    // null.
    return createEvent(EVENT_MISSION_START, transformNameNoUnderscore(sSubEventName));
  }

  /**
   * This identifies the end of the mission as described in missionStart above.
   * 
   * @param sSubEventName The name of the sub event type or mission the player is accomplishing.
   * @return Event Each Event call is to return an event so that an end event could optionally be fired.
   */
  public Event missionEnd(final String sSubEventName)
  {
    return createEvent(EVENT_MISSION_END, transformNameNoUnderscore(sSubEventName));
  }

  /**
   * This event is used to identify the various steps the user is progressing through.
   * 
   * @param sCurrentStep The name of the tutorial step the application is reporting.
   * @return Event Each Event call is to return an event so that an end event could optionally be fired.
   */
  public Event ftueStep(final String sCurrentStep)
  {
    return createEvent(EVENT_FTUE_STEP, transformNameNoUnderscore(sCurrentStep));
  }

  /**
   * This event is so that we know how many users actually make it through this process over all.
   * 
   * @param sCustomName A custom name for use in grouping this event.
   * @return Event A series of values used to hold custom information about the event.
   */
  public Event tutorialComplete(final String sCustomName)
  {
    return createEvent(EVENT_TUTORIAL_COMPLETE, transformNameNoUnderscore(sCustomName));
  }

  /**
   * This event is so that we know how many users actually make it through this process over all, without an
   * instance name.
   * 
   * @return Event A series of values used to hold custom information about the event.
   */
  public Event tutorialComplete()
  {
    return tutorialComplete("");
  }

  /**
   * The real money purchase event.
   * 
   * @param sProductId The product identifier.
   * @param iRevenueAmount The amount of revenue generated in the purchase.
   * @return Event Extra data, such as a parameter or transaction information can be added.
   */
  public Event purchaseIap(final String sProductId, final int iRevenueAmount)
  {
    // Only the first attempt transforms the product id; the fallback below passes the raw id.
    try
    {
      // Create the event processing it as one normally would, but add on the revenue parameter to the event.
      final Event oIapPurchase = createEvent(EVENT_PURCHASE_IAP, transformNameNoUnderscore(sProductId));

      // Check for null.
      if (null != oIapPurchase)
      {
        // Add on the reward.
        oIapPurchase.addParameter(PARAMETER_REVENUE_AMOUNT, iRevenueAmount);
      }

      return oIapPurchase;
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }

    // Well, we failed this, but give one last try without the revenue amount in case the name is what's messing up the
    // call.
    return createEvent(EVENT_PURCHASE_IAP, sProductId);
  }

  /**
   * Tracks a Tapjoy reward given to the end user.
   * 
   * @param sRewardName The name of the reward's id type internal to the game.
   * @param iRevenueAmount The value gained from the reward.
   * @return Event Extra data, such as a parameter or transaction information can be added.
   */
  public Event tapjoyReward(final String sRewardName, final int iRevenueAmount)
  {
    // Same pattern as purchaseIap: revenue parameter first, then a bare event with the raw name.
    try
    {
      // Create a Tapjoy reward event named from the reward.
      final Event oTapjoy = createEvent(EVENT_TAPJOY_REWARD, transformNameNoUnderscore(sRewardName));

      // Null check the new event.
      if (null != oTapjoy)
      {
        // No worries, add on the reward.
        oTapjoy.addParameter(PARAMETER_REVENUE_AMOUNT, iRevenueAmount);
      }

      return oTapjoy;
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }

    // Try it again without the reward in case that's causing exceptions.
    return createEvent(EVENT_TAPJOY_REWARD, sRewardName);
  }

  /**
   * Tracks a Supersonic reward given to the end user.
   * 
   * @param sRewardName The name of the supersonic reward's id.
   * @param iRevenueAmount The value gained from the supersonic reward.
   * @return Event Extra data, such as a parameter or transaction information can be added.
   */
  public Event supersonicReward(final String sRewardName, final int iRevenueAmount)
  {
    // Same pattern as tapjoyReward.
    try
    {
      // Create a Supersonic reward event named from the reward.
      final Event oSupersonic = createEvent(EVENT_SUPERSONIC_REWARD, transformNameNoUnderscore(sRewardName));

      // Null check the new event.
      if (null != oSupersonic)
      {
        // Ok, add on the reward.
        oSupersonic.addParameter(PARAMETER_REVENUE_AMOUNT, iRevenueAmount);
      }

      return oSupersonic;
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }

    // Try one last time, but without the reward included.
    return createEvent(EVENT_SUPERSONIC_REWARD, sRewardName);
  }


  /**
   * The user level up event.
   * 
   * @param iNewLevel The new level of the player based on the game logic internals.
   * @param iPreviousLevel The optional previous level of the player before the level event, -1 for none.
   * @return Event Extra data, such as a parameter or transaction information can be added.
   */
  public Event userLevelUp(final int iNewLevel, final int iPreviousLevel)
  {
    // createEvent may return null, which throws here. The NPE is caught and the bare event below
    // is tried instead.
    try
    {
      // Create the user level up event.
      final Event oUserLevel = createEvent(EVENT_PROGRESSION, INSTANCE_PROGRESSION_USER);

      // Add the new level.
      oUserLevel.addParameter(PARAMETER_NEW_LEVEL, iNewLevel);

      // Check with the special value.
      if (-1 != iPreviousLevel)
      {
        // Add on the change.
        oUserLevel.addParameter(PARAMETER_PREVIOUS_LEVEL, iPreviousLevel);
      }

      return oUserLevel;
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }

    // Try one last time without the level information.
    return createEvent(EVENT_PROGRESSION, INSTANCE_PROGRESSION_USER);
  }

  /**
   * The user level up event without a previous level.
   * 
   * @param iNewLevel The new level the user gained.
   * @return Event Extra data, such as a parameter or transaction information can be added.
   */
  public Event userLevelUp(final int iNewLevel)
  {
    // Just add on the check for it to say no last level
    return userLevelUp(iNewLevel, -1);
  }

  /**
   * Tracks a progression per campaign.
   * 
   * @param sCampaignName The name of the campaign they are flagging.
   * @param iNewLevel The new level they have gained.
   * @return Event Extra data, such as a parameter or transaction information can be added.
   */
  public Event campaignProgression(final String sCampaignName, final int iNewLevel)
  {
    try
    {
      // The campaign name becomes a string parameter without the underscore transform. A null name
      // is stored as an empty string by addParameter.
      return createEvent(EVENT_PROGRESSION, INSTANCE_PROGRESSION_CAMPAIGN)
                                                                          .addParameter(PARAMETER_PROGRESSION_NAME,
                                                                                        sCampaignName)
                                                                          .addParameter(PARAMETER_NEW_LEVEL,
                                                                                        iNewLevel);
    }
    catch (NullPointerException oException)
    {
      // The chained calls may fail on a null event.
      oException.printStackTrace();
    }
    catch (Exception oException)
    {
      // General problem, just send what's guaranteed to work.
      oException.printStackTrace();
    }

    // Send just the bare event.
    return createEvent(EVENT_PROGRESSION, INSTANCE_PROGRESSION_CAMPAIGN);
  }

  /**
   * Tracks the UI view that the user has entered.
   * 
   * @param sUiViewName The name of the UI view that the user has entered.
   * @return Event Extra data, such as a parameter or transaction information can be added.
   */
  public Event uiView(final String sUiViewName)
  {
    try
    {
      // The fallback below passes the raw view name.
      return createEvent(EVENT_UI_VIEW, transformNameNoUnderscore(sUiViewName));
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }

    // Last ditch try with the original name, in case that's the problem.
    return createEvent(EVENT_UI_VIEW, sUiViewName);
  }

  /**
   * This event shows which buttons are used by players.
   * 
   * @param sClickName The name of the clicked button.
   * @param sUiButtonName The name of the element that was clicked in the view.
   * @return Event Extra data, such as a parameter or transaction information can be added.
   */
  public Event uiClick(final String sClickName, @Nullable final String sUiButtonName)
  {
    try
    {
      // A null button name is stored as an empty string parameter.
      return createEvent(EVENT_UI_CLICK, transformNameNoUnderscore(sClickName))
                                                                              .addParameter(PARAMETER_UI_BUTTON_NAME,
                                                                                            sUiButtonName);
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }

    // Last ditch try with the original name.
    return createEvent(EVENT_UI_CLICK, sClickName);
  }

  /**
   * Tracks a reward given in exchange for an advertisement view.
   * 
   * @param sRewardName The reward given in exchange for the view on the advertisement.
   * @param sAdvertisementName The name of the advertisement.
   * @return Event Extra data, such as a parameter or transaction information can be added.
   */
  public Event advertisementReward(final String sRewardName, final String sAdvertisementName)
  {
    try
    {
      // The advertisement name is stored as it is, without the underscore transform.
      return createEvent(EVENT_ADVERTISEMENT, transformNameNoUnderscore(sRewardName))
                                                                                    .addParameter(PARAMETER_AD_NAME,
                                                                                                  sAdvertisementName);
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }

    // Last ditch, just give back the start of the event system.
    return createEvent(EVENT_ADVERTISEMENT, sRewardName);
  }

  /**
   * Tracks a virtual purchase inside the game.
   * 
   * @param sPurchaseName The name of the purchase inside the game.
   * @return Event Extra data, such as a parameter or transaction information can be added.
   */
  public Event purchase(@Nullable final String sPurchaseName)
  {
    try
    {
      // Check for null and correct if it is.
      String sTempPurchaseName = sPurchaseName;
      // Null becomes empty here, but the fallback below passes the original, possibly null, name.
      if (null == sTempPurchaseName)
      {
        // Clear it from the start.
        sTempPurchaseName = "";
      }

      return createEvent(EVENT_PURCHASE, transformNameNoUnderscore(sTempPurchaseName));
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }

    // Last ditch try with the starting name.
    return createEvent(EVENT_PURCHASE, sPurchaseName);
  }

  /**
   * Tracks the progression of the player towards a target.
   * 
   * @param sRewardName The name of the reward they are receiving.
   * @param sTarget The name of the target, should be normalized for the sake of grouping data.
   * @param iCurrent The current progression.
   * @param iMaximum The maximum allowed for the target.
   * @param iDelta The amount gained.
   * @return Event Extra data, such as a parameter or transaction information can be added.
   */
  public Event progression(final String sRewardName,
                           final String sTarget,
                           final int iCurrent, final int iMaximum, final int iDelta)
  {
    try
    {
      // The instance is the transformed reward name. Target is stored as a string; current, delta
      // and max are stored as numbers.
      return createEvent(EVENT_PROGRESSION, transformNameNoUnderscore(sRewardName))
                                                                                  .addParameter(PARAMETER_PROGRESSION_TARGET, sTarget)
                                                                                  .addParameter(PARAMETER_PROGRESSION_CURRENT, iCurrent)
                                                                                  .addParameter(PARAMETER_PROGRESSION_DELTA, iDelta)
                                                                                  .addParameter(PARAMETER_PROGRESSION_MAX, iMaximum);
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }

    // Last ditch try and just eat it again.
    return createEvent(EVENT_PROGRESSION, sRewardName);
  }

  /**
   * Tracks the collection of earnings by the user.
   * 
   * @param sSubEventName The name of the sub event type.
   * @return Event Extra data, such as a parameter or transaction information can be added.
   */
  public Event collectEarnings(final String sSubEventName)
  {
    try
    {
      // The fallback below passes the raw name.
      return createEvent(EVENT_COLLECT_EARNINGS, transformNameNoUnderscore(sSubEventName));
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }

    // Last ditch try and just eat it again.
    return createEvent(EVENT_COLLECT_EARNINGS, sSubEventName);
  }


  /**
   * Waits up to 500 milliseconds, in at most ten sleeps, so that pending events have a chance to be processed.
   */
  private static void sleep500Milliseconds()
  {
    // Create a timer for measuring the loop runtime.
    long lCurrentTime = System.currentTimeMillis();
    // For example, with lCurrentTime = 1000 the deadline is 1500. Each pass sleeps only the time
    // that is left, so one uninterrupted sleep of 500 ms usually ends the loop.
    final long lDeadline   = lCurrentTime + 500;
    int  iMaxTries = 10;

    // The tries cap bounds the loop to ten sleeps even if sleeps keep waking early.
    while ((lCurrentTime < lDeadline) && (iMaxTries > 0))
    {
      try
      {
        // Force a local sleep, even if spurious wakeup occurs this is ok.
        Thread.sleep(lDeadline - lCurrentTime);
      }
      catch (InterruptedException oException)
      {
        // The interruption is only logged; the loop keeps going until the deadline passes or the
        // tries run out.
        LOGGER.log(Level.INFO, "Warning: Sleep interrupted.");
      }

      // update the time and count
      iMaxTries --;
      // Re-read after every sleep so the next sleep covers only the remaining time.
      lCurrentTime = System.currentTimeMillis();
    }
  }

  /**
   * Name transformation.  Names of at least two characters that start with an underscore get "_custom" prepended to
   * prevent collisions with the built-in names.
   *
   * @param sBasicName The basic name to be transformed.
   * @return String The transformed event name.
   */
  private static String transformNameNoUnderscore(@Nullable final String sBasicName)
  {
    // A null name becomes an empty one.
    if (null == sBasicName)
    {
      // Null never reaches createEvent as a name from here.
      return "";
    }

    // Has to have at least two characters for us to even test it.
    if ((1 < sBasicName.length()) && "_".equals(sBasicName.substring(0, 1)))
    {
      // For example "_boss" becomes "_custom_boss". A lone "_" is one character long and is
      // returned unchanged.
      return "_custom" + sBasicName;
    }

    // Otherwise the name is used as is.
    return sBasicName;
  }

  
  //
  ///
  // Start private interface here.
  ///
  //
  /**
   * Removes the previous user from the system and sets up the new user.  This also records the user session events
   * for the change.
   * 
   * @param pNewUser The new user or null to remove.
   */
  void activateUser(@Nullable final User pNewUser)
  {
    // The _end event is sent for the old user and the _start event for the new user, unless both have the same id.
    try
    {
      // True when the new user has the same id as the current one.
      boolean bSameUser = false;

      // Compare the user ids.
      if ((null != pNewUser) && (null != currentUser))
      {
        // Matching ids mean the same person, so neither a session end nor a session start is sent.
        // An update event may still be sent below.
        if (pNewUser.getUserId().equals(currentUser.getUserId()))
        {
          // Assign the meaning of the test.
          bSameUser = true;
        }
      }

      // Detect an existing user in the field.
      if (null != currentUser)
      {
        // Create the end user session event or not.
        if (!bSameUser && !"".equals(currentUser.getUserId()))
        {
          // Start the call up.
          final Event oSessionEnd = createEvent(EVENT_USER_SESSION, INSTANCE_USER_SESSION_END);

          // Send it.
          if (null != oSessionEnd)
          {
            // Recorded before currentUser and the connection's user id change, so the end event
            // carries the old user.
            oSessionEnd.record();
          }
        }

        // Clean this up no matter if we sent an end event or not.
        currentUser = null;
      }

      // Allow them to use the new user.
      currentUser = pNewUser;

      // Assign the user id, or clear it when there is no user.
      ApiGatewayConnection.getInstance().setUserId(null == currentUser ? null : currentUser.getUserId());

      // Check for non-silent user.
      if (null != currentUser)
      {
        // If not logged in, then we can't send the session starts.
        if (!bSameUser && !"".equals(currentUser.getUserId()))
        {
          // Start the call up.
          final Event oSessionStart = createEvent(EVENT_USER_SESSION, INSTANCE_USER_SESSION_START);

          // Send it.
          if (null != oSessionStart)
          {
            // Created after setUserId, so the start event carries the new user id and user info.
            oSessionStart.record();
          }
        }

        // Send an update when the user has system ids.
        if (currentUser.hasSystemIds())
        {
          // Set up the event in anticipation of it working.
          final Event oUserUpdate = createEvent(EVENT_USER_SESSION, INSTANCE_USER_SESSION_UPDATE);

          // Send it.
          if (null != oUserUpdate)
          {
            // Sent whenever the new user has system ids, even if the id did not change.
            oUserUpdate.record();
          }
        }
      }
    }
    catch (Exception oException)
    {
      //Get the stack.
      oException.printStackTrace();
    }
  }

  /**
   * Creates a new event, starting a session first if there is none.
   * 
   * @param sParamEventName The event name.
   * @param sParamInstanceKey The event instance.
   * @return Event An incomplete event object, or null if it couldn't be created.
   */
  private Event createEvent(final String sParamEventName, final String sParamInstanceKey)
  {
    // Any failure falls through to the bare-event attempt below.
    try
    {
      // Access the object for long calls.
      final ApiGatewayConnection oApiConnection = ApiGatewayConnection.getInstance();

      // Check for a current session id.
      if ("".equals(oApiConnection.getSessionId()))
      {
        // Session is still empty, create a new one.
        oApiConnection.createSessionId();
      }

      // Now create the user to be sent.
      LedgerEventsItemEventParamsUser oUserInfo = null;

      // Check for nulls.
      if (null != currentUser)
      {
        // Need to clone the object.
        oUserInfo = currentUser.getParentCopy();
      }

      // Build up and return the event now.
      return new Event(VERSION, sParamEventName, sParamInstanceKey, deviceInfo, oUserInfo);
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }

    // The fallback event has no name, instance, device or user info. It still picks up the app id,
    // user id and session id from the singleton.
    try
    {
      // Last ditch try, can't get worse.
      return new Event(VERSION, "", "", null, null);
    }
    catch (Exception oException)
    {
      // Get the stack.
      oException.printStackTrace();
    }

    // Null only when both attempts fail; callers have to check for it.
    return null;
  }

  /**
   * This method is used to return the API Key, handy in debugging.
   * 
   * @return String The static API key, or an empty string on error.
   */
  String __Debug_getApiKey()
  {
    try
    {
      // Returns whatever was passed to setApiKey, which may be an empty string.
      return ApiGatewayConnection.getApiKey();
    }
    catch (Exception oException)
    {
      oException.printStackTrace();
    }

    return "";
  }

  /**
   * This method is used to return the app id, handy in debugging.
   * 
   * @return String The current app id, or an empty string on error.
   */
  String __Debug_getAppId()
  {
    try
    {
      return ApiGatewayConnection.getInstance().getAppId();
    }
    catch (Exception oException)
    {
      oException.printStackTrace();
    }

    return "";
  }

  /**
   * This method is used to return the user id, handy in debugging.
   * 
   * @return String The current user id, or an empty string on error.
   */
  String __Debug_getUserId()
  {
    try
    {
      return ApiGatewayConnection.getInstance().getUserId();
    }
    catch (Exception oException)
    {
      oException.printStackTrace();
    }

    return "";
  }

  /**
   * This method returns the current user, handy in debugging.
   * 
   * @return User The current user.
   */
  User __Debug_getUserInfo()
  {
    // Note: the user object can change at any time.
    return currentUser;
  }

  /**
   * This method allows us to clear out the event cache.
   */
  public static void __Debug_clearEventCache()
  {
    // Static, so the cache can be cleared without a Helios instance.
    EventCache.__Debug_clearEventCache();
  }
}
