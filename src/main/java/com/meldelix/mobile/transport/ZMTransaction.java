package com.meldelix.mobile.transport;

import android.text.TextUtils;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.toybox.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a base transaction object that other transactions can inherit from.
 */
public class ZMTransaction {

	public final static String KEY_FUNCTION_NAME = "KEY_FUNCTION_NAME";
	public final static String KEY_PARAMETERS = "KEY_PARAMETERS";
	public final static String KEY_CLASS = "KEY_CLASS";
	public final static String KEY_DELEGATE_CLASS = "KEY_DELEGATE_CLASS";			
	public final static String KEY_CONTROLLER_NAME = "KEY_CONTROLLER_NAME";
	public final static String KEY_SEQUENCE_NUMBER = "KEY_SEQUENCE_NUMBER";
	
	private final static String TAG = ZMTransaction.class.getSimpleName();
	
	private ZMTransactionListener _listener;		// Delegate to handle success / failure callback
	
	protected String _authHash;						// Authentication hash for the transaction
	protected String _controllerName;				// Name of the controller to be calling
	protected String _functionName;					// Name of the function to be calling
	protected JSONObject _parameters;				// Parameters to pass as part of the transaction
	private boolean _persistentTransaction;			// Whether or not this transaction should continue upon restart of transaction queue
	private boolean _requiresResponse;				// Whether the server must respond or throw an error
	private int _resultCode;						// Result code of the transaction
	private int _sequenceNumber;					// Sequence number of the transaction
	private boolean _waitingForResponse;			// Whether we've submitted to the server and are now waiting for a response
	
	/**
     * 
     * @param dictInfo JSONObject containing details for the transaction that needs to be created
     * @return ZMTransaction Returns a transaction object based on the dictionary that was passed in
     */
	public static ZMTransaction transactionFromDictionary(JSONObject dictInfo) {
		
		// Stays null unless the stored class name resolves; a missing key or an unknown class logs
		// and returns null.
		Class<?> txClass = null;
		
		try {
			txClass = Class.forName(dictInfo.getString(ZMTransaction.KEY_CLASS));
		}
		catch (ClassNotFoundException e) {
			Log.e(ZMTransaction.TAG, "Class not found while loading transaction from dictionary", e);
			return null;
		}
		catch (JSONException e) {
			Log.e(ZMTransaction.TAG, "JSON exceptione while loading transaction from dictionary", e);
			return null;
	    }
		
		ZMTransaction trans = null;
		JSONObject params = null;
		String controllerfunction = null;
		
		// Only a ZMTransaction class is loaded: its parameters, function name and delegate listener class.
		if (txClass != null && ZMTransaction.class.isAssignableFrom(txClass)) {

			try {
				// The parameters entry must be a JSONObject; any other stored type fails this
				// cast.
				params = (JSONObject) dictInfo.get(ZMTransaction.KEY_PARAMETERS);
				trans = new ZMTransaction (params);
				// The function name is required here. A missing key returns null even though the
				// transaction was already built.
				controllerfunction = dictInfo.getString(ZMTransaction.KEY_FUNCTION_NAME);
			} catch (JSONException e) {
				return null;
			}
		
			// With an empty function name, the transaction is returned with no controller,
			// function or listener set.
			if(!TextUtils.isEmpty(controllerfunction))
			{		
				// The stored value must have the form "controller.function", as written by
				// getControllerFunctionName. Text with no dot has no second part, and indexing it
				// throws. For "Game.save" this gives "Game" and "save".
				String[] methodParts = controllerfunction.split("\\.");
				trans._controllerName = methodParts[0]; // The controller name is the first part before the dot
				trans._functionName = methodParts[1]; // The method name is the part after the dot 
			
				try {					
					// optString returns an empty string when the key is absent, so the length
					// check is what skips listener restoration.
					String delegateClassName = dictInfo.optString(ZMTransaction.KEY_DELEGATE_CLASS);
					if (delegateClassName != null && delegateClassName.length() > 0) {
						ZMTransactionListener shared = null;
						Class listenerClass = ZMTransactionListener.class;
						Class delClass = Class.forName(delegateClassName);
                        if (listenerClass.isInstance(delClass)) {
                            try {
                                @SuppressWarnings("unchecked")
                                Class<? extends ZMTransactionListener> listenerClsz = delClass;
                                // newInstance needs an accessible no-argument constructor on the
                                // listener class. Either failure discards the whole transaction.
                                shared = listenerClsz.newInstance();
                            } catch (IllegalAccessException e) {
                                Log.e(TAG, "Error while attempting to instantiate new class", e);
                                return null;
                            } catch (InstantiationException e) {
                                Log.e(TAG, "Error while attempting to instantiate new class", e);
                                return null;
                            }
                            // The listener is a fresh instance, not the object that was attached
                            // before serialization.
                            trans.setListener(shared);
                        }
					}
				}catch (ClassNotFoundException e) {

				}
			}
		}
		// May be null, or a transaction without a listener, so callers must handle both.
		return trans;
	}

	/**
	 * Parameters start as an empty object. The listener and function name stay null until set.
	 */
	public ZMTransaction(String controllerName)
	{
		this(new JSONObject(), controllerName);
	}
	
	/**
     * Constructor for a ZMTransaction object. Sets the listener to be handling this transaction.
     *
     */
	public ZMTransaction(ZMTransactionListener listener)
	{
		// The listener is null until this assignment, because the parameter constructor does not
		// set one.
		this(new JSONObject());
		_listener = listener;
	}
	
	/**
     * Constructor for a ZMTransaction object. Sets the listener to be handling this transaction and the controller name.
     * @param listener the ZMTransactionListener that will handle this transaction
     * @param controllerName the name of the controller
     */
	public ZMTransaction(ZMTransactionListener listener, String controllerName)
	{
		this(listener);
		_controllerName = controllerName;
	}
	
	/**
     * Constructor for a ZMTransaction object. Accepts a JSONObject as a means for passing parameters.
     * @param parameters the JSONObject containing parameters
     */
	public ZMTransaction(JSONObject parameters)
	{
		// A null argument is replaced with an empty object, so _parameters is never null after
		// construction.
		if(parameters == null)
		{
			_parameters = new JSONObject();
		}
		else		
		{
			// The caller's object is kept as is, so later changes by either side are shared.
			_parameters = parameters;			
			
		}
		// Every constructor chains here, so transactions are persistent by default until
		// setPersistentTransaction(false).
		_persistentTransaction = true;
	}
	
	/**
     * Constructor for a ZMTransaction object. Accepts a JSONObject as a means for passing parameters.
     * @param parameters the JSONObject containing parameters
     * @param controllerName the name of the controller
     */
	public ZMTransaction(JSONObject parameters, String controllerName)
	{
		this(parameters);
		_controllerName = controllerName;
	}
	
	/**
     * Constructor for a ZMTransaction object. Accepts a JSONObject as a means for passing parameters, listener to handle transaction
     * @param parameters the JSONObject containing parameters
     * @param listener the ZMTransactionListener to handle this transaction
     */
	public ZMTransaction(JSONObject parameters, ZMTransactionListener listener)
	{
		this(parameters);		
		_listener = listener;
	}
	
	/**
     * Constructor for a ZMTransaction object. Accepts a JSONObject as a means for passing parameters, listener to handle transaction, name of the controller
     * @param parameters the JSONObject containing parameters
     * @param listener the ZMTransactionListener to handle this transaction
     * @param controllerName the name of the controller
     */
	public ZMTransaction(JSONObject parameters, ZMTransactionListener listener, String controllerName)
	{
		this(parameters, listener);		
		_controllerName = controllerName;
	}

	/**
     * Constructor for a ZMTransaction object. Accepts a JSONObject as a means for passing parameters, listener to handle transaction, name of the controller, and name of the function to call
     * @param parameters the JSONObject containing parameters
     * @param listener the ZMTransactionListener to handle this transaction
     * @param controllerName the name of the controller
     * @param functionName the name of the the function to call
     */
	public ZMTransaction(JSONObject parameters, ZMTransactionListener listener, String controllerName, String functionName)
	{
		// This does not chain through the controller-name constructor, so the name is assigned
		// here directly.
		this (parameters, listener);
		_controllerName = controllerName;
		_functionName = functionName;
	}
	
	/**
     * Notifies the listener of success while using the server parameters provided
     * @param result the response JSONObject from the server
     */
	public void succeededWithResult(JSONObject result)
	{
		// With no listener, the result is dropped silently.
		if(_listener != null)
		{
			_listener.succeededWithResult(result, this);
		}
	}
	
	/**
     * Notifies listener that it failed while providing the response from the server
     * @param result the response JSONObject from the server
     */
	public void failedWithResult(JSONObject result)
	{
		// The runtime class is logged, so subclasses show under their own names.
		if (BaseConfig.DEBUG_LOGGING) { Log.d(ZMTransaction.TAG, "Transaction: " + this.getClass() + " failed"); }
		if(_listener != null)
		{
			_listener.failedWithResult(result, this);		
		}
	}
	
	/**
     * Getter for the auth hash
     * @return String the auth hash known to the transaction
     */
	public String getAuthHash()
	{
		return _authHash;
	}	
	
	/**
     * Getter for the full controller / function name
     * @return String the controller / function name known to the transaction
     */
	public String getControllerFunctionName()
	{		
		// Unset parts appear as "null", for example "null.save". The output is the
		// "controller.function" form that transactionFromDictionary splits on the first dot.
		return _controllerName + "." + _functionName;
	}
	
	/**
     * Returns the name of the Controller
     * @return String the name of the controller
     */
	public final String getControllerName()
	{
		return _controllerName;
	}
	
	/**
     * Returns the name of the Function
     * @return String the name of the function
     */
	public String getFunctionName()
	{
		return _functionName;
	}
	
	/**
     * Getter for the listener handling this transaction
     * @return ZMTransactionListener the listener handing this transaction
     */
	public ZMTransactionListener getListener()
	{
		return _listener;
	}

	/**
     * Getter for the parameters of this transaction.
     * @return JSONObject the parameters of this transaaction
     */
	public JSONObject getParameters()
	{
		// This is the live object, not a copy; changes to it alter the transaction's parameters.
		return _parameters;
	}	
	
	/**
     * Returns the persistence flag
     * @return boolean whether this transaction is persistent
     */
	public boolean getPersistentTransaction()
	{
		return _persistentTransaction;
	}
	
	/**
     * Determine whether or not the transaction requires a response back from the server. 
     * @return boolean whether the transaction requires a response from the server
     */
	public boolean getRequiresResponse()
	{
		return _requiresResponse;
	}
	
	/**
     * Getter for the result code
     * @return int the result code
     */
	public int getResultCode()
	{
		return _resultCode;
	}
	
	/**
     * Getter for the transaction sequence number
     * @return int the sequence number of the transaction
     */
	public int getSequenceNumber()
	{
		return _sequenceNumber;
	}	
	
	/**
     * Getter to determine whether or not this transaction is currently waiting for a response from the server
     * @return boolean whether the transaction is currently waiting for a response from the server
     */
	public boolean getWaitingForResponse()
	{
		return _waitingForResponse;
	}
	
	/**
     * Notifies listener that the max number of retries have been reached
     */
	public void maxRetriesReached()
	{
		// With no listener, this notification is dropped.
		if(_listener != null)
		{
			_listener.maxRetriesReached(this);
		}
	}
	
	/**
	 * Default implementation only computes the auth hash for the transaction.
	 */
	public void performTransaction()
	{
		/*
		 * The auth hash is not a real signature; it only makes every
		 * transaction's value unique.
		 */
	    _authHash = StringUtils.md5HexDigest(System.currentTimeMillis() + " " + hashCode() + " " + _sequenceNumber);
	}
	
	/**
     * Serialize the transaction to a JSONObject.
     * @return JSONObject the serialized transaction.
     */
	public JSONObject serializeToDictionary()
	{
        // Fields such as the auth hash, result code, flags and sequence number are not written, so
        // they are lost on a round trip.
        JSONObject transInfo = new JSONObject();

		try {
            // This writes the full "controller.function" name under the function key, matching the
            // split done when the transaction is loaded back.
            transInfo.put(KEY_FUNCTION_NAME, this.getControllerFunctionName());
            transInfo.put(KEY_CLASS,  this.getClass().getName());

            //	Store class name, listener, and parameters so we can access later
            if (this._listener != null) {
                // Class.toString puts a "class " prefix before the name, so this value does not
                // match the plain name from getName that the loader passes to Class.forName.
                transInfo.put(KEY_DELEGATE_CLASS, this._listener.getClass().toString());
            }
            // This is always true after construction, because the constructors never leave the
            // parameters null.
            if (this._parameters != null) {
                transInfo.put(KEY_PARAMETERS, this._parameters);
            }
         }catch(JSONException e)
		 {
			  Log.e(TAG, "error serializing parameters", e);
		 }

		return transInfo;
	}
	
	/**
     * The controller name setter
     * @param pControllerName the controller name to set
     */
	public void setControllerName(String pControllerName)
	{
		_controllerName = pControllerName;		
	}
	
	/**
     * The function name setter
     * @param pFunctionName the function name to set
     */
	public void setFunctionName(String pFunctionName)
	{
		_functionName = pFunctionName;
	}
	
	/**
     * The transaction listener setter
     * @param pListener the listener to set
     */
	public void setListener(ZMTransactionListener pListener)
	{		
		_listener = pListener;
	}
	
	/**
     * The persistent transaction setter
     * @param pPersistentTransaction the persistent transaction to set
     */
	public void setPersistentTransaction(boolean pPersistentTransaction)
	{
		_persistentTransaction = pPersistentTransaction;
	}

	/**
     * The transaction requires response setter
     * @param pRequiresResponse whether or not this transaction requires a response from the server
     */
	public void setRequiresResponse(boolean pRequiresResponse)
	{
		_requiresResponse = pRequiresResponse;				
	}
	
	/**
     * The result code setter
     * @param pResultCode the result code to set
     */
	public void setResultCode(int pResultCode)
	{
		_resultCode = pResultCode;
	}
	
	/**
     * The transaction sequence number setter
     * @param pSequenceNumber the sequence number of this transaction
     */
	public void setSequenceNumber(int pSequenceNumber)
	{
		_sequenceNumber = pSequenceNumber;
	}	
	
	/**
     * The waiting for response setter
     * @param pWaitingForResponse whether we are waiting for a response from the server
     */
	public void setWaitingForResponse(boolean pWaitingForResponse)
	{
		_waitingForResponse = pWaitingForResponse;
	}
	
	@Override
	public String toString() {
		// The output has the form "controller:function, #sequence", for example "Game:save, #3".
		// Unset names print as "null".
		return _controllerName + ":" + _functionName + ", #" + _sequenceNumber;
	}
}
