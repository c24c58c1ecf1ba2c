/*
 * Wraps IabHelper in-app billing for callers that start an operation and then poll IsBusy instead
 * of receiving callbacks. Initialize runs setup and then queries the inventory, keeping unconsumed
 * purchases in a list. StartPurchase starts the purchase flow, whose result only arrives if the
 * host activity forwards onActivityResult to ActivityResult. A purchase whose developer payload
 * matches the one sent is kept in mPurchase. StartConsume, StartConsumeWithParam and
 * StartConsumeList consume purchases, and the Get methods expose the kept receipts, signatures and
 * the last error code. Each asynchronous step sets mIsBusy before it starts, and its listener
 * clears it on completion.
 */
package jp.draviria.webviewkiwi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

public class BillingPlugin {

	/**
	 * The developer payload sent with the last purchase; verifyDeveloperPayload compares returned
	 * purchases against it.
	 */
	String mPayload;
	/**
	 * mIsBusy is true from the start of each asynchronous call until its listener finishes;
	 * mIsSetuped turns true once setup has succeeded.
	 */
	boolean mIsBusy, mIsSetuped;
	Purchase mPurchase;
	List<Purchase> mPurchaseList; // 未消費のリスト
	boolean mDebuggable;
	Context mContext;
	/**
	 * The last failure response from any listener; it is not reset on success, only by initParam.
	 */
	int mResponse;

	public BillingPlugin( Context ctx, boolean debuggable ) {
		mContext = ctx;
		mDebuggable = debuggable;
		initParam();
	}

	/**
	 * Resets all state except mHelper, so calling Initialize twice creates a new helper without
	 * disposing the old one.
	 */
	void initParam() {
		mIsBusy = false;
		mPayload = null;
		mIsSetuped = false;
		mPurchase = null;
		if( mPurchaseList != null ) {
			mPurchaseList.clear();
			mPurchaseList = null;
		}
		mResponse = 0;
	}

	public boolean Initialize( String pubkey ) {
		boolean ret = false;
		_logD( "Initialize:" + pubkey );

		initParam();

		if( pubkey != null && pubkey.length() > 0 ) {
			mBase64EncodedPublicKey = pubkey;
			mHelper = new IabHelper( mContext, mBase64EncodedPublicKey );
			mHelper.enableDebugLogging( mDebuggable );
			
			// Busy stays true through setup and the inventory query that follows; only the
			// inventory listener or a setup failure clears it.
			mIsBusy = true;
			_logD( "Start up" );
			mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished( IabResult result ) {
					_logD( "Setup Finished" );
					if( ! result.isSuccess() ) {
						_logD( "アプリ内課金のセットアップ中に問題が発生しました。( " + result.getResponse() + ")" );
						mIsBusy		= false;
						mResponse	= result.getResponse();
						return;
					}
					_logD( "Setup successful. Querying inventory." );
					// mIsSetuped is set after the query is queued, so IsSetuped can report true
					// while IsBusy is still true.
					mHelper.queryInventoryAsync( mGotInventoryListener );
					mIsSetuped = true;
				}
			} );
			// True only means setup was started; the setup result comes later through the
			// listener.
			ret = true;
		}
		return ret;
	}
	
	public void Terminate() {
		_logD( "Terminate" );
		// Disposing does not touch mPurchase or mPurchaseList, so their getters keep returning old
		// data until initParam runs.
		if( mHelper != null ) mHelper.dispose();
		mHelper = null;
		mIsSetuped = false;
	}
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished( IabResult result, Inventory inv ) {
			_logD( "Query inventory finished." );
			
			if( result.isFailure() ) {
				_logD( "インベントリの問い合わせに失敗しました。( " + result.getResponse() + ")" );
				mIsBusy		= false;
				mResponse	= result.getResponse();
				return;
			} else {
				mIsBusy		= false;
				// 未消費のアイテムを取得
				mPurchaseList = inv.getAllPurchases();
				// An empty inventory is stored as null, so GetPurchaseListNum reports 0 either
				// way.
				if( (mPurchaseList != null) && (mPurchaseList.size() <= 0) ) {
					mPurchaseList = null;
					return;
				} else {
					for( int ii=0; ii<mPurchaseList.size(); ii++ ) {
						Purchase pc = mPurchaseList.get(ii);
						_logD( "list(" + ii + "):" + pc.getSku() );
						_logD( "json:" + pc.getOriginalJson() );
						_logD( "sign:" + pc.getSignature() );
					}
				}
			}
		}
	};

	public void StartPurchase( Activity act, String sku, String payload ) {
		if( payload == null || payload.length() == 0 ) {
			// Without a caller payload, a random 16-character payload is generated and kept for
			// verification.
			payload = getRandomString( 16 );
		}
		mPayload = payload;

		_logD( "Start purchase:" + sku + "," + payload );

		mIsBusy = true;
		// mHelper must exist, so Initialize has to have been called first.
		mHelper.launchPurchaseFlow( act, sku, RC_REQUEST, mPurchaseFinishedListener, payload );
	}

	public void StartConsume() {
		if( mPurchase != null ) {
			mIsBusy = true;
			mHelper.consumeAsync( mPurchase, mConsumeFinishedListener );
		}
	}
	
	/**
	 * Rebuilds a Purchase from stored receipt JSON and signature; if parsing throws, mPurchase
	 * stays null and nothing is consumed.
	 */
	public void StartConsumeWithParam( String jsonPurchaseInfo, String signature ) {
		if( mPurchase != null ) {
			mPurchase = null;
		}
		try {
			mPurchase = new Purchase("inapp", jsonPurchaseInfo, signature);
		} catch( JSONException jex ) {
			_logE( "JSONException:" + jex );
		} catch(Exception ex) {
			_logE( "Exception:" + ex );
		}
		
		if( mPurchase != null ) {
			mIsBusy = true;
			mHelper.consumeAsync( mPurchase, mConsumeFinishedListener );
		}
	}

	public void StartConsumeList() {
		if( mPurchaseList == null || mPurchaseList.size() <= 0 ) {
			mPurchaseList = null;
			return;
		}

		// Consume all
		if( mPurchaseList != null ) {
			_logD( "StartConsumeList" );
			mIsBusy	= true;
			// The whole list goes to one multi-consume call; its listener replaces the list with
			// the purchases that failed.
			mHelper.consumeAsync( mPurchaseList, mConsumeMultiFinishedListener );
		}
	}
	
	public boolean ActivityResult( int requestCode, int resultCode, Intent data ) {
		boolean ret = false;
		if( mHelper == null ) return ret;
		
		if( data != null ) {
			_logD( "ActivityResult(" + requestCode + "," + resultCode + "," + data + ")" );
		} else {
			_logD( "ActivityResult(" + requestCode + "," + resultCode + ", null" + " )" );
		}

		// Returns whether the helper handled this request code; callers pass the result on to
		// their own activity-result handling when it is false.
		ret = mHelper.handleActivityResult( requestCode, resultCode, data );
		
		return ret;
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished( IabResult result, Purchase info ) {
			_logD( "Purchase finished: " + result );

			if ( result.isFailure() ) {
				_logD( "購入に失敗しました。( " + result.getResponse() + ")" );
				mIsBusy		= false;
				mResponse	= result.getResponse();
				return;
			}
			// A purchase whose payload does not match mPayload is neither stored nor consumed, and
			// reports the helper's verification-failed code.
			if ( ! verifyDeveloperPayload( info ) ) {
				_logD( "購入に失敗しました。検証に失敗しました。" );
				mResponse	= IabHelper.IABHELPER_VERIFICATION_FAILED;
				mIsBusy		= false;
				return;
			}
			
			_logD( "orderId:" + info.getOrderId() );
			_logD( "sku" + info.getSku() );
			_logD( "signature:" + info.getSignature() );
			_logD( "json:" + info.getOriginalJson() );
			
			// Stored so StartConsume, GetReceipt and GetSignature can use it once IsBusy turns
			// false.
			mPurchase = info;
			mIsBusy = false;
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished( Purchase purchase, IabResult result ) {
			_logD( "Consume finished: " + result );

			if( result.isSuccess() ) {
				_logD( "Consume success" );
			} else {
				_logD( "消費に失敗しました。(" + result.getResponse() + ")" );
				// Busy is cleared on success and failure alike; callers check GetErrorCode to tell
				// them apart.
				mResponse = result.getResponse();
			}

			mIsBusy = false;
		}
	};
	
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished( List<Purchase> purchases, List<IabResult> results ) {
			boolean isSuccess = true;
			// The list is rebuilt with only the failed purchases; for example, 3 purchases with
			// one failure leave a list of 1, ready for a retry.
			mPurchaseList = new ArrayList<Purchase>();
			for( int ii = 0; ii<purchases.size(); ++ii ){
				IabResult result = results.get( ii );
				if ( result.isFailure() ) {
					isSuccess = false;
					mPurchaseList.add( purchases.get(ii) );
					mResponse = result.getResponse();
					_logD( "consume failed:" + result );
				}
			}
			if ( ! isSuccess ) {
				_logD("消費に失敗しました。");
				_logD("num purchases : " + purchases.size() );
			} else {
				// Full success leaves no list, so GetPurchaseListNum returns 0.
				mPurchaseList = null;
				_logD("Consume ListPurchase Success");
			}
			mIsBusy = false;
		}
	};
	
	boolean verifyDeveloperPayload( Purchase purchase ) {
		String payload = purchase.getDeveloperPayload();
		// A null mPayload never matches, so a purchase finished after initParam fails
		// verification.
		boolean ret = mPayload != null && mPayload.equals( payload );

		return ret;
	}
	
	public boolean IsBusy() {
		return mIsBusy;
	}

	public boolean IsSetuped() {
		_logD( "IsSetuped:" + mIsSetuped );
		return mIsSetuped;
	}
	
	public int GetErrorCode() {
		// Helper-side error codes are negative, so the sign is dropped; for example, -1003 is
		// returned as 1003.
		return Math.abs( mResponse );
	}

	public String GetSignature() {
		String ret = null;
		if( mPurchase != null ) {
			ret = mPurchase.getSignature();
		}
		return ret;
	}

	public String GetReceipt() {
		String ret = null;
		if( mPurchase != null ) {
			ret = mPurchase.getOriginalJson();
		}
		return ret;
	}

	public int GetPurchaseListNum() {
		if ( mPurchaseList == null ) {
			return 0;
		} else {
			return mPurchaseList.size(); 
		}
	}

	public void ClearPurchaseList() {
		if( mPurchaseList != null ) {
			mPurchaseList.clear();
			mPurchaseList = null;
		}
		return;
	}

	public String GetSignatureFromList( int idx ) {
		String ret = null;
		if( mPurchaseList != null ) {
			// Only the upper bound is checked; an index past the end returns null.
			if( idx < mPurchaseList.size() ) {
				Purchase purchase = mPurchaseList.get( idx );
				ret = purchase.getSignature();
			}
		}
		return ret;
	}

	public String GetReceiptFromList( int idx ) {
		String ret = null;
		if( mPurchaseList != null ) {
			if( idx < mPurchaseList.size() ) {
				Purchase purchase = mPurchaseList.get( idx );
				ret = purchase.getOriginalJson();
			}
		}
		return ret;
	}

	void _logD( String msg ) {
		if( mDebuggable ) {
			Log.d( "BillingPlugin", msg );
		}
	}

	void _logW( String msg ) {
		if( mDebuggable ) {
			Log.w( "BillingPlugin", msg );
		}
	}

	void _logE( String msg ) {
		if( mDebuggable ) {
			Log.e( "BillingPlugin", msg );
		}
	}

	// Generates a string in radix 64 with random letters
	static final String RANDLIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Each character picks one of the 64 entries in RANDLIST; for example, n = 0x12345678 becomes
	 * 0x56781234, and 0x56781234 % 64 = 52, which is '0'.
	 */
	String getRandomString( int nLength ) {
		String ret = "";

		if( nLength > 0 ) {
			Random r = new SecureRandom();
			int listLen = RANDLIST.length();
			while( nLength-- > 0 ) {
				int n = r.nextInt();
				// 上位と下位16ビットを入れ替え、符号ビットを落としてから剰余を取る
				n = ( ( ( n & 0xFFFF0000 ) >> 16 | ( n & 0xFFFF ) << 16 ) & 0x7FFFFFFF ) % listLen;
				ret += RANDLIST.substring( n, n + 1 );
			}
		}

		return ret;
	}

	String getBase64EncodedString( String orgStr ) {
		// Uses the platform default charset for the bytes, and the DEFAULT flag adds line breaks
		// to the output.
		String encStr = Base64.encodeToString( orgStr.getBytes(), Base64.DEFAULT );
		return encStr;
	}

	String getBase64DecodedString( String encStr ) {
		String decStr = new String( Base64.decode( encStr.getBytes(), Base64.DEFAULT ) );
		return decStr;
	}

	void complain( String message ) {
		_logE( "*** Billing Error : " + message );
		alert( message );
	}

	void alert( String message ) {
		// Needs mContext to be able to show a dialog, such as an Activity.
		AlertDialog.Builder bld = new AlertDialog.Builder( mContext );
		bld.setMessage( message );
		bld.setNeutralButton( "OK", null );
		_logD( "AlertDialog : " + message );
		bld.create().show();
	}

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The publicKey
	String mBase64EncodedPublicKey = "";

	// The helper object
	IabHelper mHelper;
}
