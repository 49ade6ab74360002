/*
 * Terms screen that makes the links in its text clickable and fades in a second text view. Tapping
 * continue sets preference "1000" to true, starts MainScreenActivity, records a content-selection
 * event through AppHelper, and closes itself.
 */
package app.notifications;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.lumaticsoft.wimlow.R;

public class TermsActivity extends androidx.appcompat.app.AppCompatActivity
{
	private String tag = "PantInicioTerminosCondiciones";
	private ErrorLogger logger;
	
	public void onClick(View view)
    {
		try
		{		    		    	    
	    	if (view.getId() == R.id.textViewPantInicioTerminosCondicionesContinuar) 
	    	{			    			    		
	    		synchronized(this) 
				{					
	            	SharedPreferences.Editor edito = this.getSharedPreferences(this.getPackageName(), 0).edit();
					edito.putBoolean("1000", true);
					edito.apply();					

	            	try 
	            	{
	            	    // Blocks the calling thread for 100 ms after apply and before the next
	            	    // screen starts; an interruption is ignored and the code carries on at
	            	    // once.
	            	    Thread.sleep(100);
	            	} 
	            	catch(InterruptedException ex) {}
	            	
	            	Intent i;

	            	i = new Intent(getApplicationContext(), MainScreenActivity.class);
	            	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	startActivity(i);
	            	new AppHelper(getApplicationContext()).logContentSelected("Store","release");
					// Finishing removes this screen from the back stack, so Back from the main
					// screen does not return here.
					finish();
				}
	    	}
		}
		catch (Exception e)
		{
			logger.logError(tag, "onClick", e);
		}
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
        try
        {
        	this.logger = new ErrorLogger(getApplicationContext());        	        	        	
        }
        catch (Exception e)
        {
			// finish only schedules the close, so the layout setup below still runs after this
			// branch.
			Toast.makeText(getApplicationContext(), e.getMessage(),Toast.LENGTH_LONG).show();
        	e.printStackTrace();
        	finish();
        }
        
        try
        {
        	setContentView(R.layout.pant_inicio_terminos_condiciones);
        	
        	
        	// Has its own try, so a failure here is logged without skipping the animation below.
        	try
        	{
        		TextView mTextViewPantInicioConsejo = this.findViewById(R.id.textViewPantInicioTerminosCondicionesPropias);
        		mTextViewPantInicioConsejo.setMovementMethod(LinkMovementMethod.getInstance());	
        	}
        	catch (Exception e) 
        	{   
        		this.logger.logError(tag, "onCreate-mTextViewPantInicioConsejo", e);
        	} 
        	
        	TextView mTextView = this.findViewById(R.id.textViewPantInicioTerminosCondicionesLema);
        	// Fades from fully transparent to opaque over 2500 ms, moving quickly at first and
        	// slowing toward the end.
        	Animation animation = new AlphaAnimation(0.0f, 1.0f);
        	
        	animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(2500);

            mTextView.startAnimation(animation); 
        }
        catch (Exception e)
        { 
        	this.logger.logError(tag, "onCreate", e);
        }
    }
}
