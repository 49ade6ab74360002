/*
 * A settings screen with four switches stored in the app's private SharedPreferences: own
 * notifications under "6000", and sound, vibration and light under "6100", "6200" and "6300".
 * Tapping a row flips its switch and writes the new value. On API 26 and above it also sets "5000"
 * to true. It then broadcasts the "com.lumaticsoft.wimlow.FILTER_SERVICE" action with
 * ACCION_FILTER 5050. onStart copies the stored values into the switches. The sound, vibration and
 * light rows are enabled only while "6000" is on. onCreate sets up the helpers and layout, then
 * may add one banner ad.
 */
package app.notifications;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lumaticsoft.wimlow.R;

public class NotificationOptionsActivity extends AppCompatActivity
{
	/**
	 * Passed as the first argument of every logError call in this class.
	 */
	private String screenTag = "PantOpcionesNotificaciones";
	private ErrorLogger logger;
	private AppHelper premium;

	//add banner
	private boolean adLoaded = false;
	private FrameLayout adContainer;

    /**
     * Sets the enabled state of the row, switch and label for the sound, vibration and light
     * options together. onStart and the own-notifications tap both pass the state of "6000". A
     * failed lookup or cast is logged under "onRevisarEstadoBotones".
     */
    private void setSwitchesEnabled(boolean enabled)
	{
        try
        {
            ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesNotificacionesSonido)).setEnabled(enabled);
            ((Switch) findViewById(R.id.switchPantOpcionesNotificacionesSonido)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesNotificacionesSonido)).setEnabled(enabled);

            ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesNotificacionesVibracion)).setEnabled(enabled);
            ((Switch) findViewById(R.id.switchPantOpcionesNotificacionesVibracion)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesNotificacionesVibracion)).setEnabled(enabled);

            ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesNotificacionesLuz)).setEnabled(enabled);
            ((Switch) findViewById(R.id.switchPantOpcionesNotificacionesLuz)).setEnabled(enabled);
            ((TextView) findViewById(R.id.textViewPantOpcionesNotificacionesLuz)).setEnabled(enabled);
        }
        catch (Exception e)
        {
            logger.logError(screenTag, "onRevisarEstadoBotones", e);
        }
	}

	//add banner
	private void loadBannerAd()
	{
		// Load banner.
		try
		{
			// An ad is built only when shouldShowAd(true) returns true and no banner has been
			// started yet.
			boolean canLoad = premium.shouldShowAd(true);
			if(canLoad && !this.adLoaded)
			{
					adLoaded = true;
					adContainer.setVisibility(View.VISIBLE);
					// The completion listener is empty, so the code below does not wait for
					// initialization to finish.
					MobileAds.initialize(this, new OnInitializationCompleteListener() {
									   @Override
									   public void onInitializationComplete(InitializationStatus initializationStatus) {}
								   });
					DisplayMetrics displayMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
					BaseAdView adView = new AdView(this);
					adView.setAdUnitId(getString(R.string.id_admob_banner));
					adContainer.addView(adView);
					AdRequest adRequest = new AdRequest.Builder().build();

					// Get the width of the screen.
					int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
					// Get an AdSize to use for the banner ad.
					AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
					// The size is set before loadAd, which must know the banner size.
					adView.setAdSize(adSize);

					// Load a banner ad.
					adView.loadAd(adRequest);

					// Only a load failure has an effect: it hides the container and clears
					// adLoaded. The other callbacks are empty.
					adView.setAdListener(new AdListener() {
							@Override
							public void onAdFailedToLoad(LoadAdError loadAdError)
							{
								try
								{
									adLoaded = false;
									adContainer.setVisibility(View.GONE);
								}
								catch (Exception ignore)
								{
								}
							}
								@Override
								public void onAdClosed() {}
								@Override
								public void onAdClicked() {}
								@Override
								public void onAdLoaded() {}
								@Override
								public void onAdOpened() {}
						});

			}

		}
		catch (Exception e)
		{
			logger.logError(screenTag, "onVerificarPremium", e);
		}
	}

	/**
	 * Dispatches on the tapped view's id; ids not listed fall through and do nothing. Each option
	 * row flips its own switch rather than relying on a tap on the switch itself.
	 */
	public void onClick(View view)
	{
		try
		{
			Intent intent;
			switch(view.getId())
			{
				case R.id.imageViewPantOpcionesNotificacionesBotonVolver:
					finish();
					break;
				case R.id.linearLayoutPantOpcionesNotificacionesGenerarNotificacionesPropias:
					Switch switchPantOpcionesGenerarNotificacionesPropias = (Switch) findViewById(R.id.switchPantOpcionesNotificacionesGenerarNotificacionesPropias);
					if(switchPantOpcionesGenerarNotificacionesPropias.isChecked())
					{
						switchPantOpcionesGenerarNotificacionesPropias.setChecked(false);
					}
					else
					{
						switchPantOpcionesGenerarNotificacionesPropias.setChecked(true);
					}
                    // The dependent rows follow the master switch's new state right away, before
                    // it is saved.
                    setSwitchesEnabled(switchPantOpcionesGenerarNotificacionesPropias.isChecked());
					SharedPreferences.Editor preferencesEditor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
					preferencesEditor.putBoolean("6000", switchPantOpcionesGenerarNotificacionesPropias.isChecked());
                    /*modify channel */
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						preferencesEditor.putBoolean("5000", true);
						premium.resetNotificationChannel("WIMLOW_NOTIFICACIONES_NORMALES");
					}
					// apply() updates the in-memory preferences at once and writes to disk later.
					// Because it runs before sendBroadcast, a receiver that reads these
					// preferences sees the new value.
					preferencesEditor.apply();
					// The same action and ACCION_FILTER value 5050 are broadcast after each of the
					// four toggles.
					intent = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
					intent.putExtra("ACCION_FILTER", 5050);
					sendBroadcast(intent);
					break;
				// Same pattern as above for the "6100" key, but without the channel reset or any
				// change to which rows are enabled.
				case R.id.linearLayoutPantOpcionesNotificacionesSonido:
					Switch switchPantOpcionesSonido = (Switch) findViewById(R.id.switchPantOpcionesNotificacionesSonido);
					if(switchPantOpcionesSonido.isChecked())
					{
						switchPantOpcionesSonido.setChecked(false);
					}
					else
					{
						switchPantOpcionesSonido.setChecked(true);
					}
					SharedPreferences.Editor preferencesEditorSonido = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
					preferencesEditorSonido.putBoolean("6100", switchPantOpcionesSonido.isChecked());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						preferencesEditorSonido.putBoolean("5000", true);
					}
					preferencesEditorSonido.apply();
					intent = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
					intent.putExtra("ACCION_FILTER", 5050);
					sendBroadcast(intent);
					break;
				case R.id.linearLayoutPantOpcionesNotificacionesVibracion:
					Switch switchPantOpcionesVibracion = (Switch) findViewById(R.id.switchPantOpcionesNotificacionesVibracion);
					if(switchPantOpcionesVibracion.isChecked())
					{
						switchPantOpcionesVibracion.setChecked(false);
					}
					else
					{
						switchPantOpcionesVibracion.setChecked(true);
					}
					SharedPreferences.Editor preferencesEditorVibracion = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
					preferencesEditorVibracion.putBoolean("6200", switchPantOpcionesVibracion.isChecked());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						preferencesEditorVibracion.putBoolean("5000", true);
					}
					preferencesEditorVibracion.apply();
					intent = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
					intent.putExtra("ACCION_FILTER", 5050);
					sendBroadcast(intent);
					break;
				case R.id.linearLayoutPantOpcionesNotificacionesLuz:
					Switch switchPantOpcionesLuz = (Switch) findViewById(R.id.switchPantOpcionesNotificacionesLuz);
					if(switchPantOpcionesLuz.isChecked())
					{
						switchPantOpcionesLuz.setChecked(false);
					}
					else
					{
						switchPantOpcionesLuz.setChecked(true);
					}
					SharedPreferences.Editor preferencesEditorLuz = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
					preferencesEditorLuz.putBoolean("6300", switchPantOpcionesLuz.isChecked());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						preferencesEditorLuz.putBoolean("5000", true);
					}
					preferencesEditorLuz.apply();
					intent = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
					intent.putExtra("ACCION_FILTER", 5050);
					sendBroadcast(intent);
					break;
			}
		}
		catch (Exception e)
		{
			logger.logError(screenTag, "onClick", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			logger = new ErrorLogger(getApplicationContext());
			premium = new AppHelper(getApplicationContext());
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			//Si algo fallo con el logger o el premium salgo.
			finish();
		}

		try
		{
			// The layout must be in place before findViewById in loadBannerAd and onStart. If
			// inflating fails, those lookups fail and their own catch blocks log the error.
			setContentView(R.layout.pant_opciones_notificaciones);
		}
		catch (Exception e) {
			logger.logError(screenTag, "onCreate", e);
		}

		try
		{
			// adContainer must be assigned before loadBannerAd, which uses it without a null
			// check.
			adContainer = findViewById(R.id.frameLayoutAdViewPantOpcionesNotificaciones);
			loadBannerAd();
		}
		catch (Exception e)
		{
			logger.logError(screenTag, "onCreate CargarAds", e);
		}

	}

	/**
	 * Runs on every start, so the switches always reflect stored values. With no stored values,
	 * own notifications shows on and sound, vibration and light show off.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		try
		{
			SharedPreferences preferences = getSharedPreferences(getPackageName(),	MODE_PRIVATE);
			Switch switchPantOpcionesGenerarNotificacionesPropias = (Switch) findViewById(R.id.switchPantOpcionesNotificacionesGenerarNotificacionesPropias);
			switchPantOpcionesGenerarNotificacionesPropias.setChecked(preferences.getBoolean("6000", true));
			Switch switchPantOpcionesSonido = (Switch) findViewById(R.id.switchPantOpcionesNotificacionesSonido);
			switchPantOpcionesSonido.setChecked(preferences.getBoolean("6100", false));
			Switch switchPantOpcionesVibracion = (Switch) findViewById(R.id.switchPantOpcionesNotificacionesVibracion);
			switchPantOpcionesVibracion.setChecked(preferences.getBoolean("6200", false));
			Switch switchPantOpcionesLuz = (Switch) findViewById(R.id.switchPantOpcionesNotificacionesLuz);
			switchPantOpcionesLuz.setChecked(preferences.getBoolean("6300", false));

            // The enabled state comes from the stored "6000" value with the same default of true,
            // which matches the switch just set above.
            setSwitchesEnabled(preferences.getBoolean("6000", true));
		}
		catch (Exception e)
		{
			logger.logError(screenTag, "onStart", e);
		}
	}
}
