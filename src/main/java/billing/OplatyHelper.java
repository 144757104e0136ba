/*
 * Handles the app's one-time unlock purchase through three paths: the PayPal library, in-app
 * billing through IabHelper, and the BillingHelper request flow. getInstance returns a lazily
 * created singleton, and initOplatyHelper must run before the button methods. It stores the screen
 * context, the user's e-mail and a prebuilt payment in static fields, and only for an unbought
 * game starts BillingService, a PayPal initialization thread and IabHelper setup. Background
 * threads and billing callbacks report through handlers, mainly hRefresh, which switches on a
 * ThreadResponses value and updates flags in Oplaty. Successful IabHelper and PayPal results end
 * in transactionCompletedGC or transactionCompletedPP, which store item info, mark the game bought
 * and, only on the first purchase, start a server-post thread.
 */
package billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import application.App;

import com.teldavik.facebookphotosync.DriverActivity;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import helpers.HandlerAgent;
import helpers.Overlord;
import helpers.RemoteTasks.ThreadResponses;
import helpers.log;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class OplatyHelper 
{

	/**
	 * Keeps its initial literal until setContext replaces it with Overlord.getEmail(). It is sent
	 * as the IAB developer payload and as the PayPal custom ID, and verifyDeveloperPayload accepts
	 * a purchase only when its payload equals this value.
	 */
	private static String					EMAIL_DELIKWENTA				= "empty";
	private static OplatyHelper				instance						= null;
	/**
	 * Set in setContext and cleared in destroyOplatyHelper; the purchase-launching methods cast it
	 * to Activity, so it must be one for them to work.
	 */
	private static Context					context;

	// INAPP
	static IabHelper						mHelper;
	/**
	 * Request code for the IAB purchase activity; the host activity must pass its result to
	 * handleActivityResult so mHelper can finish the flow and call mPurchaseFinishedListener.
	 */
	static final int						RC_REQUEST						= 10001;

	// ALERT
	AlertDialog								alertDialog;

	/**
	 * Built once in setContext and reused for every PayPal checkout; openPaypalApp overwrites its
	 * subtotal, description and custom ID before each checkout, so it is null until
	 * initOplatyHelper has run.
	 */
	private PayPalPayment					globalPayment					= null;
	public static final String				PAYMENT_DIALOG_TITLE			= "Checkout";

	// PAYPAL
	private static ProgressDialog			pdPaypal;

	/**
	 * Static handler for PayPal progress and results; it reads the response kind from msg.obj and
	 * an optional JSON payload from the bundle key "jobj".
	 */
	public static HandlerAgent				hRefresh						= new HandlerAgent() {

																				@Override
																				public void handleMessage(Message msg)
																				{
																					if(msg != null)
																					{
																						ThreadResponses tres = (ThreadResponses)msg.obj;
																						if(tres != null)
																						{
																							switch(tres)
																							{
																								case OPEN_PAYPAL:
																								{
																									// Stays 0 when there is no "jobj" key or the JSON
																									// fails to parse, so the message then shows no extra
																									// dots; -1 is the signal to close the dialog.
																									int progress = 0;
																									Bundle bun = msg.getData();
																									if(bun.containsKey("jobj"))
																									{
																										try
																										{
																											JSONObject jobj = new JSONObject(bun.getString("jobj"));
																											progress = jobj.getInt("progress");
																										}
																										catch(JSONException e)
																										{
																											e.printStackTrace();
																										}
																									}
																									
																									if(progress == -1)
																									{
																										pdPaypal.dismiss();
																									}
																									else
																									{
																										// With progress 1 getDots gives one dot plus one
																										// space, so the text is "Initializing.. "; 0 and 2
																										// also give two characters, keeping the width steady
																										// as progress cycles.
																										pdPaypal.setMessage("Initializing." + getDots(progress));
																										pdPaypal.onContentChanged();
																									}																									
																									break;
																								}
																								case INITIALIZE_FAILURE:
																								{
																									log.it("initialize failure my master");
																									break;
																								}
																								case INITIALIZE_SUCCESS:
																								{
																									log.it("initialize succes my master");
																									// Once this is set, buttonOpenPaypal stops showing
																									// the not-initialized dialog and starts checkout
																									// instead.
																									Oplaty.pp_initialized_success = true;
																									BuyManager.isGameBought();
																									showPaypalInitializationSuccess();
																									break;
																								}
																								case PAYPAL_INITIALIZING:
																								{
																									log.it("paypal initializing");
																									break;
																								}
																								case PAYPAL_RETURN_CODE_SUCCESS:
																								{
																									log.it("paypal success");
																									// Set before the payload is parsed, so the return is
																									// recorded even when the JSON is missing or invalid.
																									Oplaty.pp_returned_from_voyage = true;
																									
																									Bundle bundle = msg.getData();
																									if(bundle != null)
																									{
																										if(bundle.containsKey("jobj"))
																										{
																											try
																											{
																												JSONObject jobj = new JSONObject(bundle.getString("jobj"));
																												
																												// Whatever payKey holds, and also when it is absent,
																												// the purchase is recorded as "unlock_account";
																												// nothing is recorded only for a null bundle, a
																												// missing "jobj" key or JSON that fails to parse.
																												if(jobj.has("payKey"))
																												{
																													String paykey = jobj.getString("payKey");
																													if(paykey != null && paykey.equals("unlock_account"))
																													{
																														transactionCompletedPP(paykey);
																													}
																													else
																													{
																														transactionCompletedPP("unlock_account");
																													}
																												}
																												else
																												{
																													transactionCompletedPP("unlock_account"); 
																												}																																																								
																											}
																											catch(Exception e)
																											{
																												e.printStackTrace();
																											}
																										}
																									}
																									break;
																								}
																								// Cancel and failure are handled the same way: they
																								// set the return flag polled by the loop in
																								// openPaypalApp and leave the bought state
																								// unchanged.
																								case PAYPAL_RETURN_CODE_CANCEL:
																								{
																									log.it("paypal cancel");
																									Oplaty.pp_returned_from_voyage = true;
																									transactionCanceled("");
																									break;
																								}
																								case PAYPAL_RETURN_CODE_FAILURE:
																								{
																									log.it("paypal failure");
																									Oplaty.pp_returned_from_voyage = true;
																									transactionCanceled("");
																									break;
																								}
																								// GC results do nothing here; mGoogleCheckoutHandler
																								// holds the logic for them.
																								case GC_SUCCESS:
																								{
																									break;
																								}
																								case GC_FAILURE:
																								{
																									break;
																								}
																							}
																						}
																					}
																				}
																			};

	/**
	 * Holds the thread started by startPaypalInitialization; it is only kept as a reference and is
	 * neither joined nor interrupted here.
	 */
	Thread									libraryInitializationThread;

	private OplatyHelper()
	{

	}

	/**
	 * The instance fields (dialog, handlers, inventory listener) live on this one object, while
	 * context, payment state and mHelper are static and shared.
	 */
	public static OplatyHelper getInstance()
	{
		if(instance == null)
			instance = new OplatyHelper();
		return instance;
	}

	/**
	 * Any exception from either step is printed and swallowed, so the helper can be left only
	 * partly set up.
	 */
	public void initOplatyHelper()
	{
		try
		{
			setContext(App.getScreenContext());
			initBibliotekiOplat();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void setContext(Context newContext)
	{
		context = newContext;

		// The e-mail is read once per init and later used as the purchase payload and the PayPal
		// custom ID.
		EMAIL_DELIKWENTA = Overlord.getEmail();

		globalPayment = Oplaty.exampleSimplePayment(context);
	}

	private void initBibliotekiOplat()
	{
		// For an already bought game nothing is started, so this call neither creates mHelper nor
		// starts PayPal initialization.
		if(BuyManager.isGameBought() == false)
		{
			context.startService(new Intent(App.getScreenContext(), BillingService.class));

			// Paypal initialization
			try
			{
				// PayPal start-up runs on its own thread, so this returns at once; the try covers
				// only creating and starting that thread, and IAB setup still follows if it fails.
				startPaypalInitialization();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// Google checkout initialization
			initBillingVersionThree();
		}
	}

	private void initBillingVersionThree()
	{
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		mHelper = new IabHelper(context, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);

		log.it("Starting setup.");
		// Setup is asynchronous; the inventory query is sent only after a successful result, and a
		// failed setup ends here with no purchase restored from the store.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				log.it("Setup finished.");

				if(!result.isSuccess())
				{
					return;
				}

				log.it("Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/**
	 * Inventory callback that restores an earlier unlock at start-up, recording it as a GC
	 * transaction and refreshing the UI.
	 */
	IabHelper.QueryInventoryFinishedListener	mGotInventoryListener	= new IabHelper.QueryInventoryFinishedListener()
															{
																public void onQueryInventoryFinished(IabResult result, Inventory inventory)
																{
																	log.it("Query inventory finished.");

																	if(result.isFailure())
																	{
																		complain("Failed to query inventory: " + result);
																		return;
																	}

																	log.it("Query inventory was successful.");

																	Purchase premiumPurchase = inventory.getPurchase("unlock_account");
																	// A stored "unlock_account" purchase whose payload
																	// differs from the current e-mail, for example one
																	// bought under another e-mail, counts as not
																	// premium.
																	boolean mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));

																	log.it("User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

																	if(mIsPremium)
																	{
																		String purchase_sku = premiumPurchase.getSku();
																		// transactionCompletedGC starts the server post only
																		// when the game was not already marked bought, so
																		// repeating this on each start does not post again.
																		transactionCompletedGC(purchase_sku);
																		updateUi();
																	}

																	log.it("Initial inventory query finished; enabling main UI.");
																}
															};

	boolean							ASK_TO_CHOOSE_METHOD	= false;

	/**
	 * Returns true only when both the stored e-mail and the payload are non-null and exactly
	 * equal; any other case returns false.
	 */
	static boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();

		// The payload sent with the purchase is the user's e-mail
		if(EMAIL_DELIKWENTA != null)
		{
			if((payload != null) && payload.equals(EMAIL_DELIKWENTA))
			{
				return true;
			}
		}
		return false;
	}

	static void complain(String message)
	{
		log.it("**** Photosync for Facebook erro: " + message);
		alert("Error: " + message);
	}

	static void alert(String message)
	{
	}

	public void buttonOpenGoogleVersionThree(String itemId)
	{
		log.it("Upgrade button clicked; launching purchase flow for upgrade.");
		setWaitScreen(true);

		// The user's e-mail is used as the developer payload, see verifyDeveloperPayload()
		String payload = EMAIL_DELIKWENTA;

		// The result comes back to mPurchaseFinishedListener once the host activity forwards
		// onActivityResult to handleActivityResult.
		mHelper.launchPurchaseFlow((Activity)context, itemId, RC_REQUEST, mPurchaseFinishedListener, payload);
	}
	
	public void buttonOpenGoogleVersionThreeOneItemApp()
	{
		buttonOpenGoogleVersionThree("unlock_account");
	}
	
	/**
	 * Returns false while mHelper is null, for example after destroyOplatyHelper, so the caller
	 * can handle the result itself.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// billing is set up only while the app is unbought (initBibliotekiOplat)
		return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Stores item info in Oplaty fields and sends nothing itself: "unlock_account" maps to price
	 * 0.99, any other id to 0.00, and the second info value is one space. A null item_id throws
	 * NullPointerException at equals.
	 */
	static void sendInfoToServer(String item_id)
	{
		String price;
		if(item_id.equals("unlock_account"))
			price = "0.99";
		else
			price = "0.00";
		
		String items_numbers = " ";
		OplatyHelper.serverSetBoughtItemInfo(price, item_id, items_numbers);
	}

	static void transactionCompletedOnInventory(String item_id)
	{
		sendInfoToServer(item_id);
	}

	static void transactionCanceledOnInventory(String item_id)
	{
		
	}

	/**
	 * Reads the bought flag before setting it, so the server confirmation runs only on the change
	 * from unbought to bought; a repeated call still overwrites the stored item info.
	 */
	public static void transactionCompletedGC(String item_id)
	{
		sendInfoToServer(item_id);

		boolean bought_before = BuyManager.isGameBought();

		BuyManager.setGameBought(true);

		if(!bought_before)
		{
			OplatyHelper.serverBoughtConfirmationGC();
		}
	}
	
	/**
	 * Follows the same order as transactionCompletedGC, but the first-purchase confirmation uses
	 * the PayPal post thread.
	 */
	public static void transactionCompletedPP(String item_id)
	{
		sendInfoToServer(item_id);

		boolean bought_before = BuyManager.isGameBought();

		BuyManager.setGameBought(true);

		if(!bought_before)
		{
			OplatyHelper.serverBoughtConfirmationPaypal();
		}
	}

	static void transactionCanceled(String ha)
	{

	}

	public static void updateUi()
	{
		try
		{
			// If the screen context is not a DriverActivity, or is null, the exception is printed
			// and the UI is not refreshed.
			DriverActivity da = (DriverActivity) App.getScreenContext();
			da.updateUiOnBuyItemUpdate();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	static void setWaitScreen(boolean set)
	{
	}

	static IabHelper.OnIabPurchaseFinishedListener	mPurchaseFinishedListener	= new IabHelper.OnIabPurchaseFinishedListener()
																				{
																					public void onIabPurchaseFinished(IabResult result, Purchase purchase)
																					{
																						// Called first so mHelper accepts a new async
																						// operation even when this purchase failed.
																						mHelper.flagEndAsync();

																						log.it("Purchase finished: " + result + ", purchase: " + purchase);
																						if(result.isFailure())
																						{
																							complain("Error purchasing: " + result);
																							setWaitScreen(false);
																							transactionCanceled("");
																							return;
																						}
																						
																						// Read before verification so a failed check can
																						// pass the SKU to transactionCanceled.
																						String purchase_sku = purchase.getSku(); 
																							
																						if(!verifyDeveloperPayload(purchase))
																						{
																							complain("Error purchasing. Authenticity verification failed.");
																							setWaitScreen(false);
																							transactionCanceled(purchase_sku);
																							return;
																						}

																						log.it("Purchase successful.");

																						// Only the "unlock_account" SKU is recorded; any
																						// other verified SKU is logged as successful and
																						// then has no effect.
																						if(purchase.getSku().equals("unlock_account"))
																						{
																							log.it("Purchase is premium upgrade. Congratulating user.");
																							alert("Thank you for upgrading to premium!");
																							
																							transactionCompletedGC(purchase_sku);
																							updateUi();
																							setWaitScreen(false);
																						}																						
																					}
																				};

	// THREAD
	private Handler					mTransactionHandler			= new Handler() {
																	@Override
																	public void handleMessage(Message msg)
																	{
																		// A value of -13 means canceled; any other value
																		// counts as finished and is decided by
																		// BillingHelper.latestPurchase, which must be
																		// non-null then. Results go into Oplaty's PayPal
																		// return fields.
																		if(msg.what == -13)
																		{
																			log.it("Transaction = canceled!!!");
																			Oplaty.pp_returned_from_voyage = true;
																			Oplaty.pp_returned_code = ThreadResponses.PAYPAL_RETURN_CODE_CANCEL;
																		}
																		else
																		{
																			log.it("Transaction complete");
																			log.it("Transaction status: " + BillingHelper.latestPurchase.purchaseState);
																			log.it("Item purchased is: " + BillingHelper.latestPurchase.productId);

																			if(BillingHelper.latestPurchase.isPurchased())
																			{
																				log.it("Transaction = PURCHASED!!!");
																				Oplaty.pp_returned_from_voyage = true;
																				Oplaty.pp_returned_code = ThreadResponses.PAYPAL_RETURN_CODE_SUCCESS;

																				// Unlike transactionCompletedGC, this confirms
																				// without checking the earlier bought state or
																				// storing item info, so the server post starts on
																				// every purchased result.
																				serverBoughtConfirmationGC();
																			}
																			else
																			{
																				log.it("Transaction = NOT PURCHASED!!!");
																				Oplaty.pp_returned_from_voyage = true;
																				Oplaty.pp_returned_code = ThreadResponses.PAYPAL_RETURN_CODE_FAILURE;
																			}
																		}
																	}
																};

	// MESSAGE
	private HandlerAgent			mGoogleCheckoutHandler		= new HandlerAgent() {

																	@Override
																	public void handleMessage(Message msg)
																	{
																		if(msg != null)
																		{
																			ThreadResponses tres = (ThreadResponses)msg.obj;
																			if(tres != null)
																			{
																				switch(tres)
																				{
																					// GC_SUCCESS alone does not mean bought;
																					// latestPurchase.isPurchased() chooses between the
																					// success and failure codes, while GC_FAILURE is
																					// stored as a cancel.
																					case GC_SUCCESS:
																					{
																						log.it("Transaction complete");
																						log.it("Transaction status: " + BillingHelper.latestPurchase.purchaseState);
																						log.it("Item purchased is: " + BillingHelper.latestPurchase.productId);

																						if(BillingHelper.latestPurchase.isPurchased())
																						{
																							log.it("Transaction = PURCHASED!!!");
																							Oplaty.pp_returned_from_voyage = true;
																							Oplaty.pp_returned_code = ThreadResponses.PAYPAL_RETURN_CODE_SUCCESS;

																							String productId = BillingHelper.latestPurchase.productId;
																							log.it("PRODUKT ID: " + productId);
																							serverBoughtConfirmationGC();
																						}
																						else
																						{
																							log.it("Transaction = NOT PURCHASED!!!");
																							Oplaty.pp_returned_from_voyage = true;
																							Oplaty.pp_returned_code = ThreadResponses.PAYPAL_RETURN_CODE_FAILURE;
																						}
																						break;
																					}
																					case GC_FAILURE:
																					{
																						log.it("Transaction = canceled!!!");
																						Oplaty.pp_returned_from_voyage = true;
																						Oplaty.pp_returned_code = ThreadResponses.PAYPAL_RETURN_CODE_CANCEL;
																						break;
																					}
																				}
																			}
																		}
																	}
																};

	// PAYPAL FUNCTION
	private void startPaypalInitialization()
	{
		// start the initialization thread
		libraryInitializationThread = new Thread() {
			public void run()
			{
				try
				{
					// Short delay before initializing; an interrupt is printed and initialization
					// still goes on.
					Thread.sleep(50);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}

				try
				{
					// When the library already exists, initLibrary sends INITIALIZE_SUCCESS
					// itself, and the poll below sends it again once isLibraryInitialized is true,
					// so hRefresh can get success twice.
					initLibrary();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// Up to 100 checks about one second apart, so after about 100 seconds without
				// success it gives up and sends INITIALIZE_FAILURE; the first successful check
				// sends INITIALIZE_SUCCESS and returns.
				for(int i = 0; i < 100; i++)
				{
					try
					{
						log.it("init: " + String.valueOf(i));
						if(PayPal.getInstance().isLibraryInitialized())
						{
							log.it("init: success");
							hRefresh.sendEmptyMessage(ThreadResponses.INITIALIZE_SUCCESS);
							return;
						}
						else
						{
							// msg "Initializing "
							try
							{
								Message msg = new Message();
								msg.arg1 = i % 3;
								hRefresh.sendEmptyMessage(ThreadResponses.PAYPAL_INITIALIZING);
								// An interrupt only cuts this wait short; the loop goes on with
								// the next check.
								Thread.sleep(1000);
							}
							catch(InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

				}
				hRefresh.sendEmptyMessage(ThreadResponses.INITIALIZE_FAILURE);
			}
		};
		libraryInitializationThread.start();
	}

	private void initLibrary()
	{
		// Main initialization call that takes in the Context, the Application ID,
		// and the server to connect to.
		PayPal pp = PayPal.getInstance();

		if(pp == null)
		{ // Test to see if the library is already initialized
			log.it("initwithapp");
			pp = PayPal.initWithAppID(context, "YOUR_PAYPAL_APP_ID", 1);
			// The settings below apply only when the library is created here, not when an instance
			// already exists.
			pp.setLanguage("en_US");

			// Sets who pays any transaction fees.
			pp.setFeesPayer(0);
			// Set to true if the transaction will require shipping.
			pp.setShippingEnabled(true);
			// Sets the dynamic amounts flag. Set to true if you pass in a shipping address
			// and will be calculating shipping based on that address, or if the final
			// payment amount can be changed based on your own criteria after the user has
			// made a selection within the library.
			pp.setDynamicAmountCalculationEnabled(false);
		}
		else
		{
			hRefresh.sendEmptyMessage(ThreadResponses.INITIALIZE_SUCCESS);
		}
	}

	/**
	 * Only stores the three values in static Oplaty fields; each call overwrites the previous
	 * values.
	 */
	public static void serverSetBoughtItemInfo(String kwota, String info_a, String info_b)
	{
		Oplaty.KWOTA_ZAKUPU = kwota;
		Oplaty.SERVER_INFO_A = info_a;
		Oplaty.SERVER_INFO_B = info_b;
	}

	public static void serverBoughtConfirmationPaypal()
	{
		// Marks the game bought even when called on its own, then starts the thread that Oplaty
		// supplies for the PayPal post.
		BuyManager.setGameBought(true);
		Oplaty.getThreadPostNewUserPaypal().start();
	}

	public static void serverBoughtConfirmationGC()
	{
		BuyManager.setGameBought(true);
		Oplaty.getThreadPostNewUserGoogleCheckout().start();
	}

	private static void showPaypalInitializationSuccess()
	{
		log.it("paypal initializtion success");
	}

	/**
	 * For number 0 to 2 the result is always two characters: number dots, then spaces as padding.
	 * For example 0 gives two spaces and 2 gives two dots; larger values give only dots, and a
	 * negative n gives 2 - n spaces.
	 */
	private static String getDots(int number)
	{
		String ret = "";

		for(int i = 0; i < number; i++)
		{
			ret += ".";
		}
		for(int i = number; i < 2; i++)
		{
			ret += " ";
		}
		return ret;
	}

	public Context getContext()
	{
		return context;
	}

	public void buttonOpenPaypal(String amount_to_pay, String description)
	{
		// Until INITIALIZE_SUCCESS sets pp_initialized_success, this only shows an info dialog,
		// and it reuses one that is still showing instead of stacking a second.
		if(!Oplaty.pp_initialized_success)
		{
			// not initialized
			log.it("not init so we went out");

			if(alertDialog == null || !alertDialog.isShowing())
			{
				alertDialog = new AlertDialog.Builder(getContext()).create();
				alertDialog.setTitle("Info");
				alertDialog.setMessage("Paypal library is still not initialized. Wait a moment and please try again.");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				try
				{
					// If showing fails, for example when the context's activity is no longer
					// running, the error is logged and ignored.
					alertDialog.show();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					log.it("catch exception while alert dialog show");
				}
			}

		}
		else
		{
			// While pp_sentIntent is true, further taps are ignored, so only one checkout is
			// started.
			if(Oplaty.pp_sentIntent)
			{
				log.it("still some intent on his way");
			}
			else
			{
				Oplaty.pp_sentIntent = true;
				openPaypalApp(amount_to_pay, description);
			}
		}
	}
	
	//GOOGLE CHECKOUT
	public void buttonOpenGoogle(String amount_to_pay, String inapp_id)
	{
		// The amount is only logged by the two-argument overload and is not sent with the purchase
		// request.
		openGoogleCheckoutApp(amount_to_pay, inapp_id);
	}

	private void openPaypalApp(String amount_to_pay, String description)
	{
		// Progress reporting thread; it is created but never started
		new Thread(new Runnable() {

			@Override
			public void run()
			{
				JSONObject jobj = new JSONObject();
				for(int i = 0; i < 1000; i++)
				{
					try
					{
						jobj.put("progress", i % 3);
					}
					catch(JSONException e1)
					{
						e1.printStackTrace();
					}
					hRefresh.sendEmptyMessage(ThreadResponses.OPEN_PAYPAL, jobj.toString());
					try
					{
						Thread.sleep(1000);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					if(Oplaty.pp_returned_from_voyage)
					{
						try
						{
							jobj.put("progress", 0);
						}
						catch(JSONException e1)
						{
							e1.printStackTrace();
						}
						hRefresh.sendEmptyMessage(Oplaty.pp_returned_code, jobj.toString());
						break;
					}
				}
				try
				{
					jobj.put("progress", -1);
				}
				catch(JSONException e1)
				{
					e1.printStackTrace();
				}
				hRefresh.sendEmptyMessage(ThreadResponses.OPEN_PAYPAL, jobj.toString());
			}
		});

		// Cleared before checkout so a return flag left from an earlier checkout is not taken as
		// this one's result.
		Oplaty.pp_returned_from_voyage = false;

		// Sets the payment amount, must be a BigDecimal
		globalPayment.setSubtotal(new BigDecimal(amount_to_pay));
		globalPayment.setDescription(description);
		// The e-mail goes into the custom ID, matching the payload used on the IAB path.
		globalPayment.setCustomID(EMAIL_DELIKWENTA);

		// Instantiates a delegate that will be used by PayPal
		ResultDelegate rd = new ResultDelegate();

		// Creates a PayPal checkout and supplies our ResultDelegate for sending
		// payment information back
		Intent checkoutIntent = PayPal.getInstance().checkout(globalPayment, context, rd);

		((Activity)context).startActivityForResult(checkoutIntent, 1);

	}
	
	private void openGoogleCheckoutApp(String inapp_product_id)
	{
		// A purchase is requested only when BillingHelper reports support; otherwise the method
		// only logs and gives the caller no result.
		if(BillingHelper.isBillingSupported())
		{
			BillingHelper.requestPurchase(context, inapp_product_id);
		}
		else
		{
			log.it("Can't purchase on this device");
		}		
	}
	
	private void openGoogleCheckoutApp(String amount_to_pay, String itemId)
	{
		log.it("amount: " + amount_to_pay);
		if(BillingHelper.isBillingSupported())
		{
			BillingHelper.requestPurchase(context, itemId);
		}
		else
		{
			log.it("Can't purchase on this device");
		}
	}
	
	/**
	 * After this, handleActivityResult returns false and the button methods need initOplatyHelper
	 * again, since context is null.
	 */
	public void destroyOplatyHelper()
	{
		if(mHelper != null)
		{
			mHelper.dispose();
		}
		mHelper = null;
		context = null;
	}
}
