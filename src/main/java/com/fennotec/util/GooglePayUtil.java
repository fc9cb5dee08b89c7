/*
 * Drives in-app purchases through IabHelper and checks each purchase with the game server over
 * HTTP. googlePay starts the flow, mPurchaseFinishedListener consumes the matching product, and
 * mConsumeFinishedListener builds form parameters and posts them on a worker thread in
 * CheckRunnable. The server's integer reply comes back to the main-thread handler as message 1.
 * The static arrays plist, userlist and orderlist are indexed by the position carried in msg.arg1,
 * which lets the handler map a reply to its purchase or saved order and add or remove it in
 * FailOrderCheck. queryOrder and reRequset replay owned purchases and saved orders that were never
 * verified.
 */
package com.fennotec.util;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.weldavel.taskforceheroes.PowerHeroes;
import org.weldavel.taskforceheroes.R;

public class GooglePayUtil {

    private static final String TAG = "google pay";
    private static final String tag = "--------------google-------------";
    /**
     * Order-state codes stored in FailOrderCheck entries; checkFailOrder resubmits only entries in
     * the server-error state.
     */
    public static final String ERR_ORDER_SERVER_ERR = "0";
    public static final String ERR_ORDER_COSUME_FAIL = "1";
    // RSA public key to verify signature
    private static String publicKey =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8UBBWkt5V14sWiWUUfkT"
      + "ityfFeFfMt+FZRwU8C+8BPe2fhDmJnOYGsEr+hgGJ0AFYl5QmdYQiwzntL5dUTv"
      + "qetUI4cfdbp8gGAkvx4D9DYLuDo6NBR+5sSUi6Z5e+GXadO2A5RrIVIvhUypThQe"
      + "S3oI1D8Ri2Eo6jM5g/Ii6rjl6ASUopDyP2xLURDu4y3thPznCrPzwEw8f70XpBqH"
      + "QlVffatYQKAzg2GFJPTd8ybkffF0bs7kvxoxBZFTbr0fw5XJ7err3srtnKPOjVve"
      + "shfLUs37sSkHQPO20dy2R+BMH+u73UA/RyFG9didebcpZs//iarc3+yNrnagqG9y"
      + "XdQIDAQAB";

    private static final int RC_REQUEST = 10001;

    /**
     * Created by initGooglePay and set to null by onDestroy.
     */
    private static IabHelper mHelper;

    /**
     * Set only when billing setup succeeds; until then googlePay shows a message and queryOrder
     * returns at once.
     */
    private static boolean iap_is_ok = false;
    private static LoadingView loadingView;

    /**
     * googlePay overwrites this with any non-empty id, so the consume listeners act only on the
     * product requested most recently.
     */
    private static String product_id = "gp_001"; //默认product_id
    
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logD("Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                logE("Error purchasing: " + result);
                // Clears the helper's pending async state so that queryOrder below can start
                // another async call.
                mHelper.flagEndAsync();
                
                // 7: item already owned
                if(result.getResponse() == 7){
                   // Fetches every owned purchase and consumes the whole batch through
                   // OnConsumeMultiFinishedListener, which also sends each one for verification.
                   queryOrder();
                }
            } else {
                logD("Purchase successful.");
                logD(purchase.toString());
                // Purchases of any other product are not consumed here; a later queryOrder picks
                // them up.
                if(purchase.getSku().equals(product_id)){
                		mHelper.consumeAsync(purchase,mConsumeFinishedListener);
                }
            }
        }


    };
    
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            logD("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if(result.isSuccess()){
                logD("check order");
                logD(" 消耗成功  "+ purchase.getmSku());

                // A single purchase always uses slot 0 of fresh one-element arrays, so its server
                // reply arrives with arg1 0. These arrays replace any left over from an earlier
                // batch.
                final int index = 0;
                plist = new Purchase[1];
                userlist = new User[1];
                if(purchase.getSku().equals(product_id)){
                	List<NameValuePair> params = createParams(purchase,index);
                    // params is null when the developer payload cannot be parsed into a User;
                    // message 9 then goes to the handler's failed-order branch.
                    if(params != null){
                      // The loading view stays up until the handler processes a reply for this
                      // request.
                      loadingView.show();
                      new Thread(new CheckRunnable(PowerHeroes.GetInstance().SDK_CallBackURL, params)).start();
                    }
                    else{
                        Message msg = handler.obtainMessage(9);
                        handler.sendMessage(msg);
                    }
                }
            }else{
                logD(" 消耗失败  "+ purchase.getmSku()+", result: " + result);
            }

        }
    };

    
    static IabHelper.OnConsumeMultiFinishedListener OnConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
       
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,List<IabResult> results) {
			 	// Purchases and results are paired by position, and the loop runs over purchases,
			 	// so results must be at least as long as purchases.
			 	int purLen = purchases.size();
	            int resultLen = results.size();
	            
	           

	            logD("商品信息数组跟返回值数组的 长度是否一致 :" + (purLen == resultLen)) ;
	            
	            logD("漏单消耗");
	            // The arrays are sized to the batch so createParams can store each purchase at its
	            // own index i, which CheckRunnable returns as arg1.
	            plist = new Purchase[purLen];
	            userlist = new User[purLen];
	            
	            for(int i = 0; i < purLen; i++){
	                IabResult result = results.get(i);
	                Purchase purchase = purchases.get(i);
	                if(result.isSuccess()){
	                    logD(" 消耗成功  "+ purchase.getmSku());
	                    List<NameValuePair> params = createParams(purchase,i);
	                    if(params != null){
	                        new Thread(new CheckRunnable(PowerHeroes.GetInstance().SDK_CallBackURL, params,i)).start();
	                     }
	                     else{
	                        Message msg = handler.obtainMessage(9);
	                         handler.sendMessage(msg);
	                    }
	                }else{
	                    logD(" 消耗失败  "+ purchase.getmSku()+", result: " + result);
	                }
	            }
	            
		}
    };



    /**
     * Per-request arrays: plist and userlist hold live purchases, and orderlist holds orders
     * reloaded from disk. The handler checks userlist first, so a live purchase batch wins over
     * saved orders at the same index.
     */
    private static Purchase[] plist ;
    private static User[] userlist ;
    private static Order[] orderlist ;
    /**
     * A handler built with no arguments binds to the looper of the thread that loads this class;
     * worker threads post their replies here.
     */
    private static Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            // msg.obj holds the server's integer reply. CheckRunnable sends 10 when the HTTP
            // status is not OK and 11 when the request throws; both leave arg1 at 0 and fall
            // through to the default branch.
            if(msg.what == 1){
                int respone = (Integer) msg.obj;
                int index = msg.arg1;
                logE("验证响应 :" +respone + "index : "+ index);
                loadingView.hide();
                 switch (respone){
                     // 0 means the purchase was verified. Example: with no live arrays and three
                     // orders loaded by checkFailOrder, a reply of 0 with arg1 2 takes
                     // orderlist[2]'s price and removes that order from the failed list. A
                     // non-empty price triggers the tracking event and a success toast.
                     case  0 :
                     String price = "";
                         if(userlist != null && userlist.length > 0){
                             price = userlist[index].getPrice();
                         }else if(orderlist != null && orderlist.length >0){
                             price = orderlist[index].getPrice();
                             Order removeOrder = orderlist[index];
                             logE("removeOrder : "+ (removeOrder == null));
                             FailOrderCheck.GetInstance().removeFailOrderItem(removeOrder);
                         }

                         if(!"".equals(price)){
                             PowerHeroes.Lua_AFSendTrackingWithEvent("purchase", price);
                             Toast.makeText(PowerHeroes.GetInstance(), PowerHeroes.GetInstance().getString(R.string.str_013), Toast.LENGTH_SHORT).show();
                         }
                         break;
                    // Codes 1 to 8 mean rejection, and the matching order is removed from the
                    // failed list. For a live purchase the order is rebuilt from plist, which
                    // works because removal compares only order ids.
                    case  1 :
                    case  2 :
                    case  3 :
                    case  4 :
                    case  5 :
                    case  6 :
                    case  7 :
                    case  8 :
                    	if(plist != null && plist.length >0){
                    		Order removeOrder = new Order();
                    		removeOrder.setOrderId(plist[index].getOrderId());
                    		removeOrder.setOrderState(ERR_ORDER_SERVER_ERR);
                    		removeOrder.setUid(PowerHeroes.GetInstance().SDK_UID);
                    		removeOrder.setRegion(PowerHeroes.GetInstance().SDK_ServerID);
                    		removeOrder.setContent(plist[index].mOriginalJson);
                    		removeOrder.setSignature(plist[index].getSignature());
                        	FailOrderCheck.GetInstance().removeFailOrderItem(removeOrder);
                    	}else if(orderlist != null){
                    		Order removeOrder = orderlist[index];
                        	FailOrderCheck.GetInstance().removeFailOrderItem(removeOrder);
                    	}	
                        Toast.makeText(PowerHeroes.GetInstance(), PowerHeroes.GetInstance().getString(R.string.str_014)+ index+")", Toast.LENGTH_LONG).show();
                        break;
                    // Saves the purchase at index arg1 as a failed order in the server-error state
                    // so that a later checkFailOrder resubmits it. It only reaches disk when
                    // writeToFile is called.
                    case 9 :
                        logE("漏单啦~");
                        if(plist != null && userlist != null){
                            Order order = new Order();
                            order.setOrderId(plist[index].getOrderId());
                            order.setOrderState(ERR_ORDER_SERVER_ERR);
                            order.setUid(PowerHeroes.GetInstance().SDK_UID);
                            order.setRegion(PowerHeroes.GetInstance().SDK_ServerID);
                            order.setContent(plist[index].mOriginalJson);
                            order.setSignature(plist[index].getSignature());
                            order.setPrice(userlist[index].getPrice());
                            FailOrderCheck.GetInstance().addFailOrderItem(order);
                        }else{
                             logE("漏单了 但是没写入本地文件");
                        }
                        break;
                    default:
                        logD("验证请求失败...default");
                }

            }

        }
    };
    private static boolean debug = false;

    public static void initGooglePay(String base64EncodedPublicKey)
    {
        String s = base64EncodedPublicKey;
        // A null or empty key falls back to the built-in publicKey.
        if(s == null || "".equals(s) ){
            s = publicKey;
        }
        mHelper = new IabHelper(PowerHeroes.GetInstance(),s);
        mHelper.enableDebugLogging(debug);

        logD("Starting setup.");
        loadingView = new LoadingView(PowerHeroes.GetInstance());
        loadingView.setTip(PowerHeroes.GetInstance().getString(R.string.str_011));
        // Setup finishes asynchronously; purchase calls made before this callback succeeds still
        // see iap_is_ok as false.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                logD("Setup finished.");

                if (!result.isSuccess()) {
                    logD("result.isSuccess() == false" +
                                    "\nGoogle Play初始化失败,当前无法进行支付，请确定您所在地区支持Google Play支付或重启游戏再试!");
                    return;
                }
                else
                {
                    iap_is_ok = true;
                }

                logD("Setup successful. Querying inventory.");
            }
        });
    }


    public static void googlePay(String id){
    	 logD("google pay " + id);
    	 // A null or empty id keeps the previous product_id, which starts as gp_001.
    	 product_id = id == null || "".equals(id) ? product_id : id;
    	 if(iap_is_ok){
    	   // A purchase request is dropped without notice while the helper is running another
    	   // async operation.
    	   if (!mHelper.mAsyncInProgress)  {  
    	   User u = new User();
           u.setUid(PowerHeroes.GetInstance().SDK_UID);
           u.setServerId(PowerHeroes.GetInstance().SDK_ServerID);
           u.setPrice(PowerHeroes.GetInstance().SDK_ProductAmount);
           // The User string is sent as the developer payload; createParams parses it back from
           // the purchase to fill uid and region.
           mHelper.launchPurchaseFlow(PowerHeroes.GetInstance(), product_id, RC_REQUEST,
                mPurchaseFinishedListener, u.toString());
    	   	}
         } else {
            showMessage(PowerHeroes.GetInstance().getString(R.string.str_009),PowerHeroes.GetInstance().getString(R.string.str_012));
         }	
    }
    
   /**
    * plist and userlist must already have a slot at index; both are filled so the handler can
    * later read the price and rebuild the order. flag is always 1 here, while reRequset sends no
    * flag.
    */
   private static List<NameValuePair> createParams(Purchase purchase,int index){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            logD("createParams:" + purchase.mOriginalJson);
            User user = new User(purchase.getDeveloperPayload());
            logD(user.toString());
            params.add(new BasicNameValuePair("content",purchase.mOriginalJson));
            params.add(new BasicNameValuePair("uid",user.getUid()));
            params.add(new BasicNameValuePair("region",user.getServerId()));
            params.add(new BasicNameValuePair("sign",purchase.mSignature));
            params.add(new BasicNameValuePair("flag","1"));
            plist[index] = purchase;
            userlist[index] = user;
            logD("验证参数  :" + params);
        } catch (JSONException e) {
            logD("大问题啊,谷歌回调的developerPayload出问题了");
            params = null;
        }
        return params;
    }


 public static void queryOrder(){
        if(!iap_is_ok ){
            logD("iap_is_ok == false , queryOrder fail");
            return;
        }
	    logD("检查是否有漏单.......");
       // Runs only after setup has succeeded; an empty inventory is just logged.
       mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                logD("Query inventory finished.");
                if (result.isFailure()) {
                    logD(("Failed to query inventory: " + result));
                    return;
                }
                logD("Query inventory was successful.");
                
				List<Purchase> purchases = inv.getAllPurchases();
				int failOrderLen = purchases.size();
				if(failOrderLen <= 0) {
					 logD("没有漏单...");
				}else{  
					mHelper.consumeAsync(purchases, OnConsumeMultiFinishedListener);
					logD("开始消耗。。。" + purchases.toString() );
				}   
            }
        });
	}


public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        logD("onActivityResult("+requestCode+","+resultCode+","+data);
       // Passes activity results to the helper so the purchase flow can complete and reach
       // mPurchaseFinishedListener.
       return  mHelper.handleActivityResult(requestCode, resultCode, data);
    }

public static void onDestroy()
{
    if (mHelper != null) mHelper.dispose();
    // Any later billing call needs initGooglePay to run again first.
    mHelper = null;
}
    static void complain(String message) {
        logD("****Google pay error: " + message);
        showMessage("error",message);
    }
  static void showMessage(String title,String message){
	  // Builds the dialog on the PowerHeroes instance, so callers must be on the UI thread.
	  AlertDialog.Builder bld = new AlertDialog.Builder(PowerHeroes.GetInstance());
      bld.setTitle(title);
      bld.setMessage(message);
      bld.setNeutralButton("OK", null);
      logD("Showing alert dialog: " + message);
      bld.create().show();
  }

    /**
     * Posts the form-encoded parameters to url off the main thread and reports the outcome to
     * handler as message 1, with the reply in obj and the index in arg1.
     */
    static class CheckRunnable implements Runnable{
        String url ;
        List<NameValuePair> params;
        int index;

        public CheckRunnable(String url,List<NameValuePair> params){
             this(url,params,0);
        }

        public CheckRunnable(String url,List<NameValuePair> params,int index){
            this.url = url;
            this.params = params;
            this.index = index;
        }
        @Override
        public void run() {
            try {
                logD("url :" +url);
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                HttpResponse respone = httpClient.execute(httpPost);
                 
                
                if(respone.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    // The response body must be a bare integer; any other text throws and is
                    // reported as 11.
                    int result= Integer.parseInt(EntityUtils.toString(respone.getEntity()));
                    Message msg = handler.obtainMessage(1,result);
                    msg.arg1 = index;
                    handler.sendMessage(msg);
                    logD("发送一次 请求成功 : result" + result);
                }else{
                    Message msg = handler.obtainMessage(1,10);
                    handler.sendMessage(msg);
                    logD("发送一次 10" );
                }
            } catch (Exception e) {
                Message msg = handler.obtainMessage(1,11);
                handler.sendMessage(msg);
                logD("发送一次 11");
            }

        }
    }


    public static String checkPayOrder(String url, List<NameValuePair> params){
        logD("url :" +url);
        return null;
    }

    public static void  reConsumeAsync(Order order){
    }

    /**
     * A length of zero keeps the previous orderlist. It must be called before reRequset, which
     * writes orderlist[index].
     */
    public static void initOrderList(int len) {
        if(len > 0){
            orderlist = new Order[len];
        }
    }

    /**
     * Resends a saved order's content, uid, region and signature. Storing the order at
     * orderlist[index] lets the handler find and remove it when the reply for that index arrives.
     */
    public static void reRequset(Order order,int index) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("content", order.getContent()));
        params.add(new BasicNameValuePair("uid", order.getUid()));
        params.add(new BasicNameValuePair("region", order.getRegion()));
        params.add(new BasicNameValuePair("sign", order.getSignature()));
         for(NameValuePair p  : params){
             logE("再次请求验证 : "+ p.toString());
         }

        orderlist[index] = order;
        new Thread(new CheckRunnable(PowerHeroes.GetInstance().SDK_CallBackURL, params,index)).start();
    }

    public static void logD(String l){
       // Logging is off until setDebug(true) is called; the flag also sets the helper's debug
       // logging, but only for a helper created after the call.
       if(debug == true)
          Log.d(tag, l);
    }

    public static void logE(String l){
        if(debug == true)
           Log.e(tag, l);
    }

    public static void setDebug(boolean d){
      debug = d;
    }
}
