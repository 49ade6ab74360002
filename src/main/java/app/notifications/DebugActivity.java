/*
 * Hidden maintenance screen: a code typed into a field is matched against three values, and each
 * match clears one flag in the app's private shared preferences. On creation it connects a
 * BillingClient and, once setup succeeds, stores the user's in-app purchases in a field. One code
 * uses that list to consume every purchase holding a particular SKU. Each consume completes
 * asynchronously in handleConsumeResult, which clears another flag and opens an email draft with
 * the order id. Because the list is filled only by the query callback, that code shows an error
 * dialog if it is used before the query has returned.
 */
package app.notifications;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.lumaticsoft.wimlow.R;

import java.util.Iterator;
import java.util.List;

public class DebugActivity extends androidx.appcompat.app.AppCompatActivity implements PurchasesUpdatedListener
{	
	private String tag = "PantDebug";
	private com.android.billingclient.api.BillingClient billingClient;
	/**
	 * Null until the purchase query callback assigns it, and empty if the user has no in-app
	 * purchases.
	 */
	private List<Purchase> purchases;
    private ErrorLogger logger;

	/**
	 * Called once per consume request. Response code 0 is the billing library's OK; only then is
	 * preference "20" set to false and a mail draft opened with the order id as subject.
	 */
	private void handleConsumeResult(Purchase purchase, com.android.billingclient.api.BillingResult resultado, String recibo)
	{
		try
		{
			if (resultado.getResponseCode() == 0)
			{
				SharedPreferences.Editor edito = DebugActivity.this.getSharedPreferences(DebugActivity.this.getPackageName(), 0).edit();
				edito.putBoolean("20", false);
				edito.apply();
				sendEmail(new String[]{"developer@mail.example"},purchase.getOrderId());
			}
		}
		catch (Exception e)
		{
			this.logger.logError(this.tag, "onConsumeResponse", e);
		}
	}

	/**
	 * Required by PurchasesUpdatedListener; purchase updates are not acted on here.
	 */
	@Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list)
	{		
	}
	
	/**
	 * The dialog's OK button finishes the activity, and a failure to show the dialog is swallowed.
	 */
	private void showMessage(String msg)
	{
		try
	    {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg);
			builder.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int which) 
		        {
					finish();
		        }
		    });
			builder.setIcon(android.R.drawable.ic_dialog_info).show();
	    }
	    catch (Exception e) 
	    {
	    }
	}
	
	/**
	 * The typed code is first narrowed by comparing its hashCode to three constants and then
	 * confirmed with equals, because different strings can share a hash.
	 */
	public void onClick(View v) 
	{
		try
		{		    		    	    
	    	if (v.getId() == R.id.buttonPantDebugOK)
	    	{
	    		String clave = ((EditText)findViewById(R.id.editTextPantDebugCode)).getText().toString();
	    		
	    		SharedPreferences.Editor edito;
	    		
				// Sentinel meaning no match; a confirmed code sets it to 0, 1 or 2.
				char c = 65535;
	    		int hashCode = clave.hashCode();
				if (hashCode != 1509378)
				{
					if (hashCode != 1509626)
					{
						if (hashCode == 1510339)
						{
							if (clave.equals("1312"))
							{
								c = 1;
							}
						}
					}
					else if (clave.equals("1292"))
					{
						c = 0;
					}
				}
				else if (clave.equals("1212"))
				{
					c = 2;
				}
				if (c == 0)
				{
					if (this.purchases == null)
					{
						showMessage("Error 1292");
					}
					else if (this.purchases.size() == 0)
					{
						showMessage("Error !1292");
					}
                    else
					{
						// One purchase can list several SKUs; each one is trimmed before
						// comparing, and one consumeAsync is issued per matching SKU.
						for (Purchase purchase : purchases)
						{
							Iterator<String> it = purchase.getSkus().iterator();
							while (it.hasNext())
							{
								if (it.next().trim().equals("wimlow_plus"))
								{
                                    // The lambda captures this purchase so the result handler can
                                    // read its order id.
                                    ConsumeResponseListener mConsumeResponseListener = (result, recibo) -> handleConsumeResult(purchase, result, recibo);

                                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
									this.billingClient.consumeAsync(consumeParams, mConsumeResponseListener);
								}
							}
						}
					}
					// Runs even when the list was null or empty, so "2210" is cleared whatever the
					// dialog reported.
					edito = getSharedPreferences(getPackageName(), 0).edit();
					edito.putBoolean("2210", false);
				}
				else if (c == 1)
				{
					edito = getSharedPreferences(getPackageName(), 0).edit();
					edito.putLong("10000", 0L);
				}
				else if (c != 2)
				{
					new AppHelper(getApplicationContext()).showToast("Error");
					return;
				}
				else
				{
					edito = getSharedPreferences(getPackageName(), 0).edit();
					edito.putBoolean("7000", false);					
				}	    		
				// apply updates the in-memory preferences at once and writes them to disk in the
				// background.
				edito.apply();
	    	}
		}
		catch (Exception e) 
		{
			logger.logError(tag, "onClick", e);
		}
	}
	
	/**
	 * ACTION_SENDTO with a "mailto:" URI resolves only to email apps; if none is installed,
	 * nothing is started and no message is shown.
	 */
	private void sendEmail(String[] correo, String asunto)
	{		
		try 
		{
			Intent i;
			
			i = new Intent(Intent.ACTION_SENDTO);
			i.setData(Uri.parse("mailto:"));			
			i.putExtra(Intent.EXTRA_EMAIL, correo);
			i.putExtra(Intent.EXTRA_SUBJECT, asunto);
	    	
			if (i.resolveActivity(this.getPackageManager()) != null) 
			{				
				startActivity(i);
			}	    	  	
	    } 
		catch (Exception e) 
	    {     	
	    	logger.logError(tag, "onEnviarCorreo", e);
	    }	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        try
        {
            // Created before anything else because the later catch blocks log through it.
            this.logger = new ErrorLogger(getApplicationContext());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
		
		try
		{		
			setContentView(R.layout.pant_debug);

			this.billingClient = BillingClient.newBuilder(getApplicationContext()).setListener(this).enablePendingPurchases().build();
			this.billingClient.startConnection(new BillingClientStateListener()
            {
				@Override
				public void onBillingServiceDisconnected()
				{
				}

                // Not a listener override; the lambda in onBillingSetupFinished forwards the query
                // result here, and the response code is ignored.
                private void onQueryPurchases(BillingResult result, List list)
				{
					try
					{
						DebugActivity.this.purchases = list;
					}
					catch (Exception e)
					{
						DebugActivity.this.logger.logError(DebugActivity.this.tag, "onQueryPurchasesResponse", e);
					}
				}

				@Override
				public void onBillingSetupFinished(BillingResult billingResult)
				{
					try
					{
						// Purchases are queried only after setup reports OK (0), and "inapp"
						// limits the query to one-time products.
						if (billingResult.getResponseCode() == 0)
						{
                            DebugActivity.this.billingClient.queryPurchasesAsync("inapp", (result, list) -> onQueryPurchases(result,list));
						}
					}
					catch (Exception e)
					{
						DebugActivity.this.logger.logError(DebugActivity.this.tag, "onBillingSetupFinished", e);
					}
				}
			});
		}
		catch (Exception e)
		{
			logger.logError(tag, "onCreate", e);
		}		
    }
}
