/*
 * Encrypts and decrypts byte arrays with DES, using a key built from a random UUID that is created
 * on first use and saved under preference "10". Later instances read the same value back, so they
 * can decrypt what earlier ones encrypted. On failure encrypt returns null and decrypt returns an
 * empty array, and both log the error.
 */
package app.notifications;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

@SuppressLint("GetInstance") 
public class Encrypter 
{
	private ErrorLogger logger;
    private SecretKey secretKey;
    private String tag = "Encripdado";
	
	public Encrypter(Context context)
	{
		try
		{		
            this.logger = new ErrorLogger(context);
		}
		catch (Exception e)
		{
            e.printStackTrace();
        }		
		
		try
		{		
	    	String llave = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("10","");        	
    	
	    	// A missing or blank stored value both lead to a new UUID, which is saved with apply
	    	// before the key is built from it.
	    	if (llave.trim().equals(""))
	    	{
				llave = UUID.randomUUID().toString();
	        
	        	SharedPreferences.Editor edito = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
	        	edito.putString("10", llave);
	        	edito.apply();
	            
	    	}

	        // DESKeySpec reads just the first 8 bytes, so only the first 8 characters of the UUID
	        // string, all hex digits, affect the key.
	        DESKeySpec keySpec = new DESKeySpec(llave.getBytes());
	        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
	        this.secretKey = secretKeyFactory.generateSecret(keySpec);
    	}    	
		catch (Exception e) 
		{
			this.logger.logError(tag, "Encripdado", e);
        }
	}

	//Funcion que encripta la informacio pasada, usando la secrekey
    public byte[] encrypt(final byte[] in) 
    {
        byte[] out = null;
        
        try 
        {
        	// A null input is encrypted as an empty array instead of failing.
        	byte[] entrada = (in==null)?new byte[0]:in;
        	Cipher cipher = Cipher.getInstance("DES");
        	cipher.init(Cipher.ENCRYPT_MODE, this.secretKey);
        	out = cipher.doFinal(entrada);         
        }         
        catch (Exception e) 
        {        	
        	this.logger.logError(tag, "onEncriptar", e);
        }
        return out;
    }
        
    //Funcion que desencripta la informacion pasada, usando la secrekey
    public byte[] decrypt(final byte[] in) 
    {
        byte[] out = null;
        
        try 
        {
        	Cipher cipher = Cipher.getInstance("DES");
        	cipher.init(Cipher.DECRYPT_MODE, this.secretKey);         	           	
            out = cipher.doFinal(in);            
        }         
        catch (Exception e) 
        { 
        	try
        	{
        		out = "".getBytes();
        	}
        	catch (Exception e1)
       		{
    		}
        	
        	this.logger.logError(tag, "onDesencriptar", e);
        }
        return out;
    }
}
