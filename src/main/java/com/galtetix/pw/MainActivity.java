/*
 * Hosts the Unity player and connects it to Google Play in-app billing through IabHelper. onCreate
 * builds the helper and starts setup. When setup finishes, owned purchases are queried and any
 * owned item from a fixed SKU list is consumed. Unity starts a purchase with RequestCashItem. The
 * result comes back through onActivityResult to mPurchaseFinishedListener, which posts the
 * purchase to MainHandler for Unity and then consumes it. All toasts and Unity callbacks go
 * through the shared static handler, so onCreate must run before any of them.
 */
package com.galtetix.pw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.galtetix.pw.util.IabHelper;
import com.galtetix.pw.util.IabResult;
import com.galtetix.pw.util.Inventory;
import com.galtetix.pw.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.UUID;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Static so every method reaches the same handler; it is null until onCreate assigns it, so
	 * SendHandler, complain and ShowToast depend on onCreate having run.
	 */
	static MainHandler handler ;

	/**
	 * Returned by GetInstance; holds the most recently created activity and stays null before the
	 * first onCreate.
	 */
	private static MainActivity inst = null;
	static Context mContext;

	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	/**
	 * Created in onCreate; BillingRelease disposes it and sets it to null in onDestroy, and the
	 * billing callbacks and RequestBuy read it without owning it.
	 */
	IabHelper mHelper;
	
	/**
	 * SKU last requested from Unity; RequestBuy passes it as the product id to the purchase flow.
	 */
	String m_szCashItem = "";
	String m_szSearial = "";
	/**
	 * Scratch slot reused by the inventory listener for each SKU it checks in turn.
	 */
	String SKU = "";
	
	

	  @Override
		protected void onCreate(Bundle savedInstanceState) {
		  
		  	
			
	      super.onCreate(savedInstanceState);

	      
	      
	      // Assigned first so GetInstance returns this activity as soon as creation starts.
	      inst = this;
	       
	      
	      // The no-argument Handler binds to the current thread's looper, here the main thread, so
	      // toasts and Unity messages posted from billing callbacks run there.
	      handler = new MainHandler ();
	      Log.v("My Log", "Suby onCreate-1-1-1-1-1.");

	      // ** Setting up in-app **
          // Google 개발자 사이트에서 할당 받은 BASE 64 암호코드를 스트링으로 넣어 주세요.
          // base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY
          // (that you got from the Google Play developer console). This is not your
          // developer public key, it's the *app-specific* public key.
         String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
          
          // Aborts startup with an exception if the key string contains the marker text, before
          // any billing helper is built.
          if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
          getPackageName().startsWith("com.galtetix.pw");
          Log.v("My Log", "Suby onCreate0000.");
          // Google Play의 InApp Billing Helper 를 생성합니다.
          mHelper = new IabHelper(this, base64EncodedPublicKey);
          
          Log.v("My Log", "Suby onCreate1111.");
          
          Log.v("My Log", "Suby onCreate222.");
	      // 서비스를 연결 합니다. 
          mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				// Runs once setup completes; a failed result is only logged, and control still
				// falls through to the inventory query below.
				public void onIabSetupFinished(IabResult result) {
					Log.v("My Log", "Setup finished.");

					if (!result.isSuccess()) {
						// 초기화 문제 발생
						Log.v("My Log", "Problem setting up in-app billing: " + result);
					}

					// 보유제품 체크 시작
					try
					{
						// Guards against BillingRelease having cleared the helper before setup
						// finished.
						if( mHelper == null )
						{
							Log.v("My Log", "Suby mHelper null.");
						}
						else
						{
							// Owned purchases are delivered to mGotInventoryListener, which
							// consumes any listed items.
							mHelper.queryInventoryAsync(mGotInventoryListener);
						}
						
					}
					catch (Exception e) {
						// Exceptions from starting the query are logged and otherwise dropped.
						Log.v("My Log", "Setup Err = " + e);
					}
					
					
				}
			});
          
          
		  Log.v("My Log", "Suby onCreate5555.");
		  
	  }
	
	 /**
	  * SendUnityLog has an empty body, so the pause and resume hooks only chain to the superclass.
	  */
	 public void onPause() {
         super.onPause();
         SendUnityLog("onPause Chk");
	  }

	  public void onResume() {
		  super.onResume();
		  
		  SendUnityLog("onResume Chk");
		  
		 
	  }

	  /**
	   * Billing is released after the superclass teardown, and the helper becomes null for any
	   * later callback.
	   */
	  public void onDestroy() {

		  super.onDestroy();
		  SendUnityLog("onDestroy Chk");
		  
		  // 구글 결재 모듈 해제
		  BillingRelease();
	  }


	  // IAP Helper Release
      void BillingRelease()
      {
            // dispose runs only when a helper exists; the field is cleared either way.
            if (mHelper != null) mHelper.dispose();
                              mHelper = null;
      }
      
	  /**
	   * Returns null until the first onCreate assigns inst.
	   */
	  public static MainActivity GetInstance()
	  {
		   return inst;
	  }
	  
	  /**
	   * Combines the device id, SIM serial and ANDROID_ID (with a fixed suffix) into one UUID; the
	   * "" + prefix turns a null id into the text "null" so hashCode never sees null.
	   */
	  private String GetDevicesUUID(Context mContext){
		  
		    final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		    final String tmDevice, tmSerial, androidId;
		    tmDevice = "" + tm.getDeviceId();
		    tmSerial = "" + tm.getSimSerialNumber();

		    androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + "pocketworld";

		    // High 64 bits come from the device-id hash shifted left 32, ORed with the serial
		    // hash; low 64 bits are the ANDROID_ID hash widened to long. Example: device hash 1
		    // and serial hash 2 give high bits 0x0000000100000002.
		    UUID deviceUuid = new UUID((long)tmDevice.hashCode() << 32 | tmSerial.hashCode(), androidId.hashCode());
		    String deviceId = deviceUuid.toString();
		    
		    return deviceId;
	}
	  
	public void ClipBoard(String Searial)
	{
		return;
	}
	  
	public void SendUUID()
	
	{
		
		// Delivers the UUID text to the SetUUID method of Unity's AndroidManager object.
		UnityPlayer.UnitySendMessage("AndroidManager", "SetUUID", GetDevicesUUID(this));
	}
	
	// Unity 로그 전송은 사용하지 않습니다.
	public void SendUnityLog(String szMsg)
	{
		
	}
	  
	public void Test001()
	{
		UnityPlayer.UnitySendMessage("AndroidManager", "Test02", "");
	}
	  
	void ShowToast()
	{
		    // Code 2 makes MainHandler show the string as a long toast.
		    SendHandler(2, "zzzzzzzz");
	}
	  
	void InviteKaKaoFriend()
	{
		    SendHandler(3, "");
	}
	    
	/**
	 * Called from MainHandler, so the toast is created on the main thread.
	 */
	void MakeToast(String szMsg)
	{
		    Toast toast = Toast.makeText(this, szMsg, Toast.LENGTH_LONG);
		    toast.show();
	}
	  

	/**
	 * Posts a message code to MainHandler; a non-empty msg travels as obj, which the handler casts
	 * to String for codes 2 and 14.
	 */
	public void SendHandler(int iwhat, String msg){
		    
		    if( msg == "") handler.sendEmptyMessage(iwhat);
		    else {
		        Message m = handler.obtainMessage(iwhat, msg);
		        handler.sendMessage(m);
		    }
		    
	}  
	  

	/**
	 * Entry point for Unity: remembers the SKU, then immediately starts the purchase flow.
	 */
	public void RequestCashItem(String item)
	{
		m_szCashItem = item;
		RequestBuy();
	}
	
	// 결제를 요청합니다.
    void RequestBuy()
    {
		// Null-pointer and illegal-state exceptions are swallowed, so a launch that fails here
		// yields no toast and no Unity callback.
		try

		{
			// Empty payload; verifyDeveloperPayload ignores it, so any value passes.
			String payload ="";
			
			// RC_REQUEST lets handleActivityResult recognize the reply in onActivityResult, which
			// then calls mPurchaseFinishedListener.
			mHelper.launchPurchaseFlow(this, m_szCashItem, "inapp", RC_REQUEST, mPurchaseFinishedListener, payload);
		}
       // error Process            
		catch (NullPointerException e) {
		}
		catch (IllegalStateException e) {
		}
		
    }
            
    
	
	
    
	// 다 사용한 아이템은 소비처리를 합니다. 
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		// On a successful query, checks the same 22 SKUs the purchase listener accepts and starts
		// consumeAsync for each one that is owned; a failed query does nothing. No code 14 is sent
		// here, so Unity hears nothing about items consumed on this path.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory)
		{
			SendUnityLog("Query inventory finished.");
			
			if( !result.isFailure() )
			{ 
				SendUnityLog("Query inventory Success" );
	
				// 보유 아이템 소비 검사 ----------------------------------------	
	
				SKU = "com.galtetix.pw.iap006";
				// Example: if the inventory holds only iap007, this lookup returns null and is
				// skipped, and the next block consumes iap007.
				Purchase purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					// Fetches the same entry again for the consume call; results arrive in
					// mConsumeFinishedListener.
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap007";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap008";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap009";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap010";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap011";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap001";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				
				SKU = "com.galtetix.pw.iap100";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap101";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}		
				SKU = "com.galtetix.pw.iap102";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}		
				// The only SKU in the list with a different package prefix; it is also accepted by
				// the purchase listener's check.
				SKU = "com.duet.pocketworld.premium_02";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}		
				
				
				
				
				
				SKU = "com.galtetix.pw.iap002";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap003";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap004";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap005";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				
				SKU = "com.galtetix.pw.iap012";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap013";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap014";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap015";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap016";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap017";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}
				SKU = "com.galtetix.pw.iap018";
				purchase = inventory.getPurchase(SKU);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					mHelper.consumeAsync(inventory.getPurchase(SKU),
							mConsumeFinishedListener);
	
				}		
				// -----------------------------------------------------------------------------
				
				
				return;
			}
		}
	};
          
  	// 구입된 아이템을 소비 처리 합니다.
  	// Callback for when a purchase is finished
  	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{

          // A failed result or a failed payload check ends with a "Purchase canceled" toast, and
          // the item is not consumed.
          public void onIabPurchaseFinished(IabResult result,
          		final Purchase purchase)
          {

          SendUnityLog("Purchase finished: " + result + ", purchase: " + purchase);
              // if was an error purchasing
              if (result.isFailure())
              {
                  complain("Purchase canceled");
                  return;
              }
              
              if (!verifyDeveloperPayload(purchase))
              {
                  complain("Purchase canceled");
                  return;
              }

              // Only these 22 SKUs are reported and consumed; a purchase of any other SKU is
              // neither sent to Unity nor consumed.
              if( purchase.getSku().equals("com.galtetix.pw.iap006") || purchase.getSku().equals("com.galtetix.pw.iap007") || purchase.getSku().equals("com.galtetix.pw.iap008") || purchase.getSku().equals("com.galtetix.pw.iap009") 
            		  || purchase.getSku().equals("com.galtetix.pw.iap010") || purchase.getSku().equals("com.galtetix.pw.iap011") || purchase.getSku().equals("com.galtetix.pw.iap001") ||
            		  purchase.getSku().equals("com.galtetix.pw.iap100") || purchase.getSku().equals("com.galtetix.pw.iap101") || purchase.getSku().equals("com.galtetix.pw.iap102") || purchase.getSku().equals("com.duet.pocketworld.premium_02") ||			  
            		  purchase.getSku().equals("com.galtetix.pw.iap002") || purchase.getSku().equals("com.galtetix.pw.iap003") || purchase.getSku().equals("com.galtetix.pw.iap004") || purchase.getSku().equals("com.galtetix.pw.iap005") ||			  
            		  purchase.getSku().equals("com.galtetix.pw.iap012") || purchase.getSku().equals("com.galtetix.pw.iap013") || purchase.getSku().equals("com.galtetix.pw.iap014") || purchase.getSku().equals("com.galtetix.pw.iap015") ||			  
            		  purchase.getSku().equals("com.galtetix.pw.iap016") || purchase.getSku().equals("com.galtetix.pw.iap017") || purchase.getSku().equals("com.galtetix.pw.iap018")) 
              {
            	  // Code 14 forwards text shaped like
            	  // "com.galtetix.pw.iap001$signature$purchaseData" to Unity's
            	  // CallbackProvideContent. It is posted before consumption starts, so Unity
            	  // receives it even if the consume later fails.
            	  SendHandler (14 , purchase.getSku() + "$" + mHelper._Signature + "$" + mHelper._PurchaseData);
            	  
                  mHelper.consumeAsync(purchase, mConsumeFinishedListener); 
              
              }	
                
          }
  	};

  	// 소비가 완료되면 소비 완료에 대한 리스너를 이용해서 처리를 계속 합니다.
  	// Called when consumption is complete
  	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
          // Success is only logged; a failed consume shows the "Purchase canceled" toast through
          // complain.
          public void onConsumeFinished(Purchase purchase, IabResult result)
          {
			SendUnityLog("Consumption finished. Purchase: " + purchase
			        + ", result: " + result);
              if (result.isSuccess())
              {
			  SendUnityLog("Consumption successful. Provisioning.");
              }
              else
              {
                  complain("Purchase canceled");
              }
              SendUnityLog("End consumption flow.");
          }
      };
     
      
      // 개발자 페이로드는 검사하지 않고 항상 통과시킵니다.
      boolean verifyDeveloperPayload(Purchase p)
	  {
          // The payload is read and discarded; the method returns true for every purchase.
          p.getDeveloperPayload();
          return true;
      }

      // 구글 결제 모듈이 사용했던 인텐트를 수신 받습니다.
      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data)
      {
          // The billing helper gets the reply first; only results it does not handle go to
          // UnityPlayerActivity.
          if (!mHelper.handleActivityResult(requestCode, resultCode, data))
          {
              super.onActivityResult(requestCode, resultCode, data);
          }
      }
      
      
      /**
       * Routed through the handler as code 2, so the toast is shown on the main thread whichever
       * thread calls this.
       */
      void complain(String message)
      {
          SendHandler(2, message);
      }
      
      
	/**
	 * Inner class so it can call the activity's MakeToast; handles codes 2, 4 and 14, and the
	 * default branch drops every other code.
	 */
	class MainHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 2:
				MakeToast((String) msg.obj);
				break;
			case 4:
				// Shows the message object appended to a fixed prefix.
				MakeToast("My UUID is " + msg.obj);
				break;
			// Sends the "$"-joined purchase text from the purchase listener to Unity.
			case 14:
				// 유니티 전송
				UnityPlayer.UnitySendMessage("AndroidManager", "CallbackProvideContent", (String) msg.obj);
				break;
			default:
				break;
			}
		}
	}

 
}
