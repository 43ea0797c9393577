package com.privera.libhhganalytics;

import com.privera.helios.model.LedgerEventsItem;
import com.privera.helios.model.LedgerEventsItemEvent;
import com.privera.helios.model.LedgerEventsItemEventAttributionsItem;
import com.privera.helios.model.LedgerEventsItemEventParams;
import com.privera.helios.model.LedgerEventsItemEventParamsDevice;
import com.privera.helios.model.LedgerEventsItemEventParamsPurchasesItem;
import com.privera.helios.model.LedgerEventsItemEventParamsTransactionsItem;
import com.privera.helios.model.LedgerEventsItemEventParamsUser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * An event is a JSON compatible object for use in the user analytics.  When created it automatically adds the
 * information that's required like device type.
 */
@SuppressWarnings({ "PMD.TooManyMethods", "PMD.ImmutableField", "PMD.CouplingBetweenObjects" })
public class Event extends LedgerEventsItem
{
  // Balance type values.
  private static final String BALANCE_TYPE_REGULAR = "regular_balance";
  // Used as custom number parameter names, not as transaction types.
  private static final String BALANCE_TYPE_PREMIUM = "premium_balance";
  private static final String BALANCE_TYPE_SCORE   = "score_balance";

  // Event parameter values.
  private static final String TRANSACTION_SCORE             = "score_change";
  // Paired with the balance names above by the add...Change helpers.
  private static final String TRANSACTION_CURRENCY_PREMIUM = "premium_change";
  private static final String TRANSACTION_CURRENCY_REGULAR = "regular_change";


  /**
   * Constructor.
   *
   * @param sVersion The API version.
   * @param sEventName The name of the event.
   * @param sInstanceKey The instance of the event.
   * @param oDevice The device launching the events.
   * @param oUserInfo The information about the end user.
   */
  Event(final String sVersion,
        final String sEventName,
        final String sInstanceKey,
        final LedgerEventsItemEventParamsDevice oDevice,
        final LedgerEventsItemEventParamsUser oUserInfo)
  {

    // Event and params.
    final String sEventVersion        = null == sVersion ? "" : sVersion;
    // Null inputs become empty strings, so the root event never carries a null name, instance or
    // version.
    final String sName                = null == sEventName ? "" : sEventName;
    final String sInstance            = null == sInstanceKey ? "" : sInstanceKey;
    // Milliseconds since the epoch at construction time, not at record time.
    final BigDecimal dcTime           = BigDecimal.valueOf(System.currentTimeMillis());
    // App id, user id and session id are read from the singleton now. Changing them later does not
    // alter an event that was already built.
    final String sAppId               = ApiGatewayConnection.getInstance().getAppId();
    final String sUserId              = ApiGatewayConnection.getInstance().getUserId();
    final String sEventIdTemp         = UUID.randomUUID().toString();
    // Falls back to an empty id if the UUID string is ever null.
    final String sEventId             = null == sEventIdTemp ? "" : sEventIdTemp;
    final String sSessionId           = ApiGatewayConnection.getInstance().getSessionId();
    final Vector<LedgerEventsItemEventAttributionsItem> vAttributions = new Vector<>();
    final LedgerEventsItemEvent oEventCreate = new LedgerEventsItemEvent();

    // Build up the root event call now.
    oEventCreate.setVersion(sEventVersion);
    oEventCreate.setTime(dcTime);
    oEventCreate.setAppId(sAppId);
    oEventCreate.setUserId(sUserId);
    oEventCreate.setSessionId(sSessionId);
    oEventCreate.setEventId(sEventId);
    oEventCreate.setName(sName);
    oEventCreate.setInstance(sInstance);
    // Always starts with an empty attributions list.
    oEventCreate.setAttributions(vAttributions);

    // Create the event params section.
    oEventCreate.setParams(new LedgerEventsItemEventParams());

    // Assign the device info if there is any.
    if (null != oDevice)
    {
      // Assign the device info.
      oEventCreate.getParams().setDevice(oDevice);
    }

    // Assign the userInfo if there is any.
    if (null != oUserInfo)
    {
      // Assign the userInfo.
      oEventCreate.getParams().setUser(oUserInfo);
    }

    // Finally assign the complete event, and we're ready to go.
    setEvent(oEventCreate);

    // The partition key is the hash of the user id, so the same user always maps to the same partition.
    setPartitionKey(md5(sUserId));
  }

  /**
   * An MD5 method which is used to hash the user id string for the partition key.
   * 
   * @param sData The user id which is the data the partition is calculating, we always hash this input.
   * @return The string hash value.
   */
  private String md5(final String sData)
  {
    // Either the hash or the fallback value is returned.
    try
    {
      // The partition key depends only on the user id, so the same user id always gives the same
      // key.
      final MessageDigest digest = MessageDigest.getInstance("MD5");
      // Passes sData.length() as the byte count, which equals the byte length for US-ASCII because
      // it encodes one byte per character.
      digest.update(sData.getBytes(Charset.forName("US-ASCII")),0,sData.length());
      byte[] bytesMD5sum = digest.digest();
      // Signum 1 makes the digest a positive number, so the hex output never carries a minus sign.
      BigInteger bigInt = new BigInteger(1,bytesMD5sum);
      // A 16 byte digest gives length << 1 = 32, i.e. "%032x", so leading zero nibbles are kept
      // and the result is always 32 hex characters.
      return String.format("%0" + (bytesMD5sum.length<<1) + "x", bigInt);
    }
    catch (NoSuchAlgorithmException oException)
    {
      // This exception should never occur.
      oException.printStackTrace();
      // Only reached if the platform has no MD5 provider.
      return "d41d8cd98f0b24e980998ecf8427e";
    }
  }

  /**
   * After the event is made it gets its final submission through this function.
   */
  public void record()
  {
    // Exceptions are printed and swallowed, so a failed record never reaches the game code.
    try
    {
      // Send the event to be processed.
      ApiGatewayConnection.getInstance().processEvent(this);
    }
    catch (Exception oException)
    {
      // The event is lost in this case; nothing retries it.
      oException.printStackTrace();
    }
  }

  //
  // Parameters.
  //
  /**
   * Adds an integer parameter to the event.
   * 
   * @param sName The name of the value being added.
   * @param iValue The numeric value for the parameter.
   * @return Returns an event reference to optionally allow the call to be chained like builder.Parameter(1,2,3)
   */
  public Event addParameter(final String sName, final int iValue)
  {
    // This should never be null, but we never want to crash here.
    String sTempName = sName;
    // A null name is stored under the empty key, so all null names share one slot.
    if (null == sTempName)
    {
      // Clear the string, I hate letting them slip...
      sTempName = "";
    }

    // try catch because we're doing a bunch of creates.
    try
    {
      // Grab the map.
      Map<String,BigDecimal> mNumericParameters = getEvent().getParams().getCustomNumberParams();

      // Check for it to be created.
      if (null == mNumericParameters)
      {
        // A new map has to be attached with setCustomNumberParams below, otherwise the value would
        // be lost.
        mNumericParameters = new HashMap<>();
      }

      // Create the value to set in the new object.
      final BigDecimal dcNewValue = BigDecimal.valueOf(iValue);

      // It's ok to put it into the map and let it be overwritten were it is already used.
      mNumericParameters.put(sTempName, dcNewValue);

      // Assign the changes.
      getEvent().getParams().setCustomNumberParams(mNumericParameters);
    }
    catch (Exception oException)
    {
      // On failure the parameter is skipped, but the event is still returned so chained calls go
      // on.
      oException.printStackTrace();
    }

    // To allow chaining.
    return this;
  }

  /**
   * This method is used to add a string parameter to the event.
   * 
   * @param sName The name of the new string parameter.
   * @param sValue The value of the new string parameter.
   * @return Returns an event reference to optionally allow the call to be chained like builder.Parameter(1,2,3)
   */
  public Event addParameter(final String sName, final String sValue)
  {
    // Null values are replaced by empty strings below.
    String sTempName  = sName;
    // Number and string parameters live in separate maps, so the same name can appear in both.
    String sTempValue = sValue;

    // try catch because we're doing a bunch of creates.
    try
    {
      // Grab the map.
      Map<String,String> mCustomStringParams = getEvent().getParams().getCustomStringParams();

      // Check for it to be created.
      if (null == mCustomStringParams)
      {
        // Attached through setCustomStringParams after the put, like the number map.
        mCustomStringParams = new HashMap<>();
      }

      // Never push a null name into the map.
      if (null == sTempName)
      {
        // Clear the string, I hate letting them slip...
        sTempName = "";
      }

      // Never push a null value into the map.
      if (null == sTempValue)
      {
        // Clear the string, I hate letting them slip... Again.
        sTempValue = "";
      }

      // It's ok to put it into the map and let it be overwritten were it is already used.
      mCustomStringParams.put(sTempName, sTempValue);

      // Assign the parameter back.
      getEvent().getParams().setCustomStringParams(mCustomStringParams);
    }
    catch (Exception oException)
    {
      // The parameter is skipped but chaining continues.
      oException.printStackTrace();
    }

    // To allow chaining.
    return this;
  }

  //
  // Transactions
  ///
  /**
   * Adds a transaction to the event.
   * 
   * @param sType The type of transaction.
   * @param sName The type of currency.
   * @param iDelta The change in the balance.
   * @param iBalance The new end user balance.
   * @return Returns an event reference to optionally allow the call to be chained like builder.Parameter(1,2,3)
   */
  public Event addTransaction(final String sType,
                              final String sName,
                              final int iDelta,
                              final int iBalance)
  {
    // try catch because we're doing a bunch of creates.
    try
    {
      // Check against null.
      String sTempType = sType;
      String sTempName = sName;
      // Transactions are appended and never replaced, so repeated calls add separate entries,
      // duplicates included.
      List<LedgerEventsItemEventParamsTransactionsItem> lstTransactions = getEvent().getParams().getTransactions();

      // Check for first one.
      if (null == lstTransactions)
      {
        // Create the array.
        lstTransactions = new ArrayList<LedgerEventsItemEventParamsTransactionsItem>();
      }

      // Check for nulls.
      if (null == sTempType)
      {
        // Clear the string, I hate letting them slip...
        sTempType = "";
      }

      // Check for nulls.
      if (null == sTempName)
      {
        // Clear the string, I hate letting them slip...
        sTempName = "";
      }

      // Create the new frame.
      final LedgerEventsItemEventParamsTransactionsItem oTransaction = new LedgerEventsItemEventParamsTransactionsItem();
      // Null type and name have already become empty strings; delta and balance are stored as
      // given.
      oTransaction.setType(sTempType);
      oTransaction.setName(sTempName);
      oTransaction.setDelta(iDelta);
      oTransaction.setBalance(iBalance);

      // Push the transaction back onto the object for transport.
      lstTransactions.add(oTransaction);

      // Set the transaction list in the event.
      getEvent().getParams().setTransactions(lstTransactions);
    }
    catch (Exception oException)
    {
      // The transaction is skipped but chaining continues.
      oException.printStackTrace();
    }

    // To allow chaining.
    return this;
  }

  //
  // Purchases
  ///
  /**
   * Adds an IAP purchase parameter to the event.
   * 
   * @param sBundle The bundle code for the IAP purchase.
   * @param dcRevenue The amount transferred for the IAP purchase.
   * @param sCurrency The currency type of the IAP purchase.
   * @return Returns an event reference to optionally allow the call to be chained like builder.Parameter(1,2,3)
   */
  public Event addPurchase(final String sBundle, final double dcRevenue, final String sCurrency)
  {
    // Check for null on the IAP parameters.
    String sTempBundle = sBundle;
    String sTempCurrency = sCurrency;

    // try catch because we're doing a bunch of creates.
    try
    {
      // Check against null.
      List<LedgerEventsItemEventParamsPurchasesItem> lstPurchases = getEvent().getParams().getPurchases();

      // Check for the first one.
      if (null == lstPurchases)
      {
        // Purchases accumulate in a list like transactions and are never merged.
        lstPurchases = new ArrayList<>();
      }

      if (null == sTempBundle)
      {
        // Clear the string, I hate letting them slip...
        sTempBundle = "";
      }

      if (null == sTempCurrency)
      {
        // Clear the string, I hate letting them slip...
        sTempCurrency = "";
      }

      // Create the new frame.
      final LedgerEventsItemEventParamsPurchasesItem oPurchases = new LedgerEventsItemEventParamsPurchasesItem();
      // Null bundle and currency have already become empty strings.
      oPurchases.setBundle(sTempBundle);
      // BigDecimal.valueOf keeps the value as given, so 0.99 is stored as 0.99. NaN or infinity
      // throws NumberFormatException, which is caught below and drops the purchase.
      oPurchases.setRevenue(BigDecimal.valueOf(dcRevenue));
      oPurchases.setCurrency(sTempCurrency);

      // Push the purchase back onto the object for transport.
      lstPurchases.add(oPurchases);

      // Set the purchase list in the event.
      getEvent().getParams().setPurchases(lstPurchases);
    }
    catch (Exception oException)
    {
      // The purchase is skipped but chaining continues.
      oException.printStackTrace();
    }

    // To allow chaining.
    return this;
  }

  //
  // Additional constants to track transaction or currency.
  ///
  /**
   * Add a score change to the current event.
   * 
   * @param iDelta The change in the score value, +3 for adding three, -5 for removing five the score.
   * @param iBalance The new balance of the score.
   * @return Returns an event reference to optionally allow the call to be chained like builder.Parameter(1,2,3)
   */
  public Event addScoreChange(final int iDelta, final int iBalance)
  {
    // Add the parameters to it.
    return addParameter(TRANSACTION_SCORE, iDelta).addParameter(BALANCE_TYPE_SCORE, iBalance);
  }

  /**
   * This function is for adding a premium currency change, for most games this would be something like gems or pearls.
   * 
   * @param iDelta The value of the change, + add premium currency, - removed premium currency.
   * @param iBalance The end users new balance.
   * @return This returns the current event itself to allow chaining.
   */
  public Event addPremiumCurrencyChange(final int iDelta, final int iBalance)
  {
    // Add the parameters to it.
    return addParameter(TRANSACTION_CURRENCY_PREMIUM, iDelta).addParameter(BALANCE_TYPE_PREMIUM, iBalance);
  }

  /**
   * This function is for adding a regular currency change, for most games this would be something like the amount of
   * gold.
   * 
   * @param iDelta The value of the change, + add regular currency, - removed regular currency.
   * @param iBalance The end users new balance.
   * @return This returns the current event itself to allow chaining.
   */
  public Event addRegularCurrencyChange(final int iDelta, final int iBalance)
  {
    // Add the parameters to it.
    return addParameter(TRANSACTION_CURRENCY_REGULAR, iDelta).addParameter(BALANCE_TYPE_REGULAR, iBalance);
  }
}
