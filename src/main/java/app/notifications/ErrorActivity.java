/*
 * Shows the text passed in the "mTexto" intent extra and closes when its button is tapped. If
 * there are no extras, the exception is caught after the layout is set, so the screen opens
 * without text.
 */
package app.notifications;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lumaticsoft.wimlow.R;

public class ErrorActivity extends AppCompatActivity
{	
	
	/**
	 * Only this button's id finishes the screen; clicks from other views are ignored.
	 */
	public void onClick(View v) 
	{
		if (v.getId() == R.id.buttonPantDebugMostrarError)
		{
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		
		try
		{		
			setContentView(R.layout.pant_debug_mostrar_error);
			
			String mTexto = getIntent().getExtras().getString("mTexto");
			((TextView)findViewById(R.id.textViewPantDebugMostrarError)).setText(mTexto);		
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
