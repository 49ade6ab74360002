/*
 * Bundles helpers that an Android screen builds around its Context: the premium and ad checks read
 * flags and a timestamp from the app's private SharedPreferences file, two lookups map a single
 * character to color or circle-drawable resources, the image methods turn bitmaps into byte arrays
 * kept under a size limit, and the notification methods add a counter from the same preferences to
 * channel ids. buildChannelName and resetNotificationChannel share that counter, so a reset makes
 * later lookups produce a new channel id. Every method except isEnabled wraps its work in
 * try/catch, logs failures through an ErrorLogger and returns a fallback value instead of
 * throwing.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lumaticsoft.wimlow.R;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;

/*
This class handles common app tools
 */

public class AppHelper
{
    /**
     * Created in the constructor and used by every instance method's catch block; it stays null if
     * its construction throws.
     */
    private ErrorLogger errorLogger;

    /**
     * The screen's context, used for preferences, system services, toasts, analytics and starting
     * activities.
     */
    private Context context;

    /**
     * Passed as the first argument of every logError call made through the errorLogger field.
     */
    private String tag = "Herramientas";


    /*
    Constructor
     */
    public AppHelper(Context screenContext)
    {
        // Assigned before the logger is built because the catch below shows a toast, which needs
        // the context.
        context = screenContext;

        try
        {
            errorLogger = new ErrorLogger(context);
        }
        catch (Exception e)
        {
            showToast("Error al crear Errores." + e.getMessage());
        }
    }

    /*
    Verifies if the user has a plus plan
    @return true or false, depending of the condition of the user
     */
    public static boolean isPremiumUser(Context context)
    {
        // Static so it can be called without an instance; because of that it has no errorLogger
        // field and builds a new ErrorLogger when reading preferences fails.
        boolean isPlus = false;

        try
        {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

            // Either of the two stored flags is enough; a missing key reads as false, so a fresh
            // install is not premium.
            if (prefs.getBoolean("20", false) || prefs.getBoolean("22", false))
            {
                isPlus = true;
            }
        }
        catch (Exception e)
        {
            new ErrorLogger(context).logError("Herramientas", "isUsuarioPlus", e);
        }
        return isPlus;
    }

    /*
    Matches a color R class value to a string letter
     */
    public int getColorForCharacter(String letter)
    {
        // Returned unchanged if the switch throws, for example when letter is null.
        int color = R.color.colorPorCaracterCeleste;
        try {
            // Upper-casing lets "a" and "A" share a group; digits pass through unchanged, and any
            // other input, including "0", symbols, an empty string or more than one character,
            // falls to the default branch.
            switch (letter.toUpperCase()) {
                case "A":
                case "B":
                case "C":
                case "1":
                case "2":
                    color = R.color.colorPorCaracterAmarillo;
                    break;
                case "D":
                case "E":
                case "F":
                case "G":
                case "3":
                case "4":
                    color = R.color.colorPorCaracterAzul;
                    break;
                case "H":
                case "I":
                case "J":
                case "5":
                    color = R.color.colorPorCaracterCeleste;
                    break;
                case "K":
                case "L":
                case "M":
                case "N":
                case "6":
                    color = R.color.colorPorCaracterNaranja;
                    break;
                case "O":
                case "P":
                case "Q":
                case "R":
                case "7":
                    color = R.color.colorPorCaracterRojo;
                    break;
                case "S":
                case "T":
                case "U":
                case "V":
                case "8":
                    color = R.color.colorPorCaracterVerde;
                    break;
                case "W":
                case "X":
                case "Y":
                case "Z":
                case "9":
                default:
                    color = R.color.colorPorCaracterVioleta;
                    break;
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(tag, "getColorEstiloCircular", e);
        }
        return color;
    }

    /*
    Matches a drawable R class value to a string letter on a circle
     */
    public int getDrawableForCharacter(String letra)
    {
        // Same fallback as getColorForCharacter: a null letra throws inside the try and this value
        // is returned after logging.
        int drawableRes = R.drawable.estilo_circular_celeste;
        try
        {
            // Uses the same letter and digit grouping as getColorForCharacter, so a given
            // character picks the matching color name in both lookups.
            switch (letra.toUpperCase())
            {
                case "A":
                case "B":
                case "C":
                case "1":
                case "2":
                    drawableRes = R.drawable.estilo_circular_amarillo;
                    break;
                case "D":
                case "E":
                case "F":
                case "G":
                case "3":
                case "4":
                    drawableRes = R.drawable.estilo_circular_azul;
                    break;
                case "H":
                case "I":
                case "J":
                case "5":
                    drawableRes = R.drawable.estilo_circular_celeste;
                    break;
                case "K":
                case "L":
                case "M":
                case "N":
                case "6":
                    drawableRes = R.drawable.estilo_circular_naranja;
                    break;
                case "O":
                case "P":
                case "Q":
                case "R":
                case "7":
                    drawableRes = R.drawable.estilo_circular_rojo;
                    break;
                case "S":
                case "T":
                case "U":
                case "V":
                case "8":
                    drawableRes = R.drawable.estilo_circular_verde;
                    break;
                case "W":
                case "X":
                case "Y":
                case "Z":
                case "9":
                default:
                    drawableRes = R.drawable.estilo_circular_violeta;
                    break;
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(tag, "getColorEstiloCircular", e);
        }
        return drawableRes;
    }

    /*
   Always reports the notification category as enabled
    */
    public boolean isEnabled(String key)
    {
        return true;
    }

    /*
     * Deletes a notification channel
     * */
    public void resetNotificationChannel(String notificationType)
    {
        try
        {
            // Channels exist only from API 26, so on older versions nothing is deleted and the
            // counter is not bumped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Looks the channel up by its versioned id, not by the bare type, since that is
                // the id buildChannelName hands out.
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel(buildChannelName(notificationType));

                if (mChannel != null)
                {
                    mNotificationManager.deleteNotificationChannel(mChannel.getId());
                }

                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
                // Bumping the counter makes buildChannelName return the next id, so a new channel
                // can be created rather than the deleted one; for example "chat" with counter 2
                // maps to "chat_2" and after this call to "chat_3".
                editor.putInt(notificationType, sharedPreferences.getInt(notificationType, 0) + 1);
                // This flag is cleared at every reset, alongside the counter bump.
                editor.putBoolean("5000", false);
                editor.apply();
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(tag, "onBorrarCanalNotificaciones", e);
        }
    }

    /*
    Builds the REAL channel id of a notification channel
     */
    public String buildChannelName(String notificationType)
    {
        try
        {
            SharedPreferences mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // The counter defaults to 0, so a type never reset maps to "type_0".
            int idCanal = mPrefs.getInt(notificationType, 0);
            notificationType += ("_" + String.valueOf(idCanal));
        }
        catch (Exception e)
        {
            errorLogger.logError(tag, "onBuscarNombreFinalCanalNotificaciones", e);
        }
        // If reading the preferences throws, the input comes back without a suffix.
        return notificationType;
    }


    /*
    Generates and returns the MD5 of a file byte array
     */
    public String computeMd5(byte[] file)
    {
        String result = "";
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null array throws here and the method returns the empty string after logging.
            md.update(file, 0, file.length);
            // Signum 1 keeps the value positive, but toString drops leading zero digits, so a
            // digest whose first byte is 0x0a yields only 31 hex characters.
            result = new BigInteger(1, md.digest()).toString(16);

            // Pads on the left to 32 characters and turns the padding into zeros, restoring the
            // fixed-width hex form.
            result = String.format("%32s", result).replace(' ', '0');
        }
        catch (Exception e)
        {
            errorLogger.logError(tag, "onCalcularMD5", e);
        }
        return result;
    }

    /*
    Compresses a  bitmap into a byte array
     */
    public byte[] compressJpeg(Bitmap drawable, int bytesCalidadJPEG)
    {
        byte[] result = new byte[0];
        Bitmap imagenConTamañoMaximo;
        try
        {
            // scales the longer side to 700 pixels, keeping the proportion
            if (drawable.getHeight() > drawable.getWidth())
            {
                // The ratio is kept in whole percent, so it is truncated; for a 1000x1400 bitmap
                // this gives 71 and a 497x700 result rather than 500x700.
                int iRatio = 100 * drawable.getWidth() / drawable.getHeight();
                imagenConTamañoMaximo = Bitmap.createScaledBitmap(drawable, 700 * iRatio / 100, 700, false);
            }
            else
            {
                // Landscape and square images fix the width at 700 instead; 1400x1000 gives ratio
                // 71 and a 700x497 bitmap.
                int iRatio = 100 * drawable.getHeight() / drawable.getWidth();
                imagenConTamañoMaximo = Bitmap.createScaledBitmap(drawable, 700, 700 * iRatio / 100, false);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The first pass uses full quality; its output is returned as is when it already fits
            // within bytesCalidadJPEG.
            imagenConTamañoMaximo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            result = byteArray;

            //verifica el tamaño del archvio
            if (result.length > bytesCalidadJPEG)
            {
                // Quality is scaled by how far over the limit the first pass landed; 200000 bytes
                // against a 50000 limit gives quality 25.
                int percentage = (bytesCalidadJPEG * 100) / result.length;

                if (percentage < 1)
                {
                    // Keeps the JPEG quality at least 1 when the limit is under one percent of the
                    // first output.
                    percentage += 1;
                }

                //comprime y vuelve a setear el resultado
                stream.reset();
                // A single re-encode is made; its size is not checked again, so the result may
                // still exceed the limit.
                imagenConTamañoMaximo.compress(Bitmap.CompressFormat.JPEG, percentage, stream);
                byteArray = stream.toByteArray();
                result = byteArray;
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(tag, "onComprimirJPEG", e);
        }
        return result;
    }

    /*
    Compresses an icon bitmap (PNG)
     */
    public byte[] compressIcon(Bitmap drawable, int bytesCalidadJPEG)
    {
        Bitmap imagenConTamañoMaximo;
        byte[] result = new byte[0];
        try
        {
            Bitmap bitmap = drawable;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the first pass is the largest form; if it fits the limit it is
            // returned without changes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            result = byteArray;

            if (result.length > bytesCalidadJPEG)
            {
                // The same percentage later scales the pixel dimensions; for example 60000 bytes
                // against a 500 limit gives 0, raised to 1 below.
                int porcentaje = (bytesCalidadJPEG * 100) / result.length;

                if (porcentaje == 0)
                {
                    porcentaje += 1;
                }

                try
                {
                    //reduce tamaño total de imagen y sus pixeles
                    int calidadPixeles = porcentaje;
                    // Both sides shrink by the same percentage, so the aspect ratio stays. For
                    // example, 300x200 with porcentaje 40 gives 120x80.
                    int iWidth = bitmap.getWidth();
                    int iHeight = bitmap.getHeight();
                    iHeight *= calidadPixeles;
                    iHeight /= 100;
                    iWidth = iWidth * calidadPixeles / 100;

                    //crea imagen nueva pixeles basados en el nuevo tamaño
                    imagenConTamañoMaximo = Bitmap.createScaledBitmap(bitmap, iWidth, iHeight, false);
                    // From here on the scaled bitmap is the source, so the later JPEG fallback
                    // also works on the smaller image.
                    bitmap = imagenConTamañoMaximo;
                    stream.reset();
                    imagenConTamañoMaximo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byteArray = stream.toByteArray();
                    result = byteArray;
                }
                catch (Exception e)
                {
                    errorLogger.logError(tag, "onComprimoIcono-mPixelesCalidadIcono", e);
                    // If scaling or encoding failed before a new array was produced, byteArray
                    // still holds the original PNG, so the result falls back to it.
                    result = byteArray;
                }
            }

            //si es demasiado grande, aun asi comprime pero sacrifica calidad
            if (result.length > bytesCalidadJPEG)
            {
                // Second stage: recomputed from the current result size, used as JPEG quality on
                // whatever bitmap the first stage left.
                int percentage = (bytesCalidadJPEG * 100) / result.length;
                if (percentage == 0)
                {
                    percentage += 1;
                }
                //comprime y vuelve a setear el resultado
                stream.reset();
                // Output switches from PNG to JPEG here only when shrinking pixels was not enough;
                // this array is returned without another size check.
                bitmap.compress(Bitmap.CompressFormat.JPEG, percentage, stream);
                byteArray = stream.toByteArray();
                result = byteArray;
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(tag, "onComprimoIcono", e);
        }

        return result;
    }

    /*
      Converts a bitmap into a byte[] array using PNG
     */
    public byte[] toPngBytes(Bitmap drawable)
    {
        byte[] result = new byte[0];
        try
        {
            Bitmap bitmap = drawable;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Always full-quality lossless PNG with no size limit; a null bitmap throws and an
            // empty array is returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            result = byteArray;
        }
        catch (Exception e)
        {
            errorLogger.logError(tag, "onComprimoIcono", e);
        }
        return result;
    }

    /*
     * Shows a toast on the screen that started the helper
     * */
    public void showToast(final String MESSAGE)
    {
        try
        {
            // LENGTH_LONG is used for every message, including the error toast from the
            // constructor.
            Toast.makeText(context, MESSAGE, Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            errorLogger.logError(tag, "onMuestroToast", e);
        }
    }

    /*
    Converts a drawable to a Bitmap object - android.graphics
     */
    public Bitmap drawableToBitmap(Drawable drawable)
    {
        Bitmap bitmap = null;
        try
        {
            if (drawable instanceof BitmapDrawable)
            {
                // The bitmap already held by the drawable is returned directly, with no drawing
                // step.
                return ((BitmapDrawable) drawable).getBitmap();
            }
            else
            {
                // Draws at the drawable's intrinsic size; if createBitmap rejects that size, for
                // example a non-positive width, the exception is caught and null is returned.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Bounds must cover the canvas, otherwise draw would paint the drawable at its old
                // bounds or not at all.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(tag, "onPasoDrawToBitmap", e);
            bitmap = null;
        }
        return bitmap;
    }

    /*
    Logs an item selected method to Fire Base tools
     */
    public void logContentSelected(String typeContent, String featureNameAndIdentidifier)
    {
        try
        {
            // Sends a standard select-content event with the content type and item id as its two
            // parameters.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, typeContent);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, featureNameAndIdentidifier);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        catch (Exception e)
        {
            errorLogger.logError(tag, "onRegistroFireBase", e);
        }
    }

    /**
     * Decides whether an ad may show; true from ignoreLimitCheck skips every check and returns
     * false, premium users also get false, and an exception returns true.
     */
    public boolean shouldShowAd(boolean ignoreLimitCheck)
    {
        boolean isConditionFullfilled = false;
        try
        {
            if (!ignoreLimitCheck)
            {
                if (isPremiumUser(context))
                {
                    //si el usuario es plus, no mostraras publicidad
                    isConditionFullfilled = false;
                }
                else
                {
                    //revisa si aun sigue habiendo limite de tiempo
                    SharedPreferences mPrefs = context.getSharedPreferences(context.getPackageName(), 0);
                    // The stored long is compared with the current time in milliseconds, and a
                    // missing key reads as 0, which is always in the past and so allows ads.
                    long bloquearAnunciosPasadas = mPrefs.getLong("10000", 0);
                    long fechaVisitaPasada = bloquearAnunciosPasadas;
                    long tiempoHoy = Calendar.getInstance().getTime().getTime();

                    //muestra anuncios si el limite ya paso o si queda a mas de 10 horas
                    if (fechaVisitaPasada <= tiempoHoy || fechaVisitaPasada - tiempoHoy > 36000000)
                    {
                        isConditionFullfilled = true;
                    }

                }
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(tag, "onVerificarPublicidad", e);
            // Errors favour showing ads rather than hiding them.
            return true;
        }

        return isConditionFullfilled;
    }

    public void openYoutubeVideo(String videoId)
    {
        try
        {
            // First tries the YouTube app scheme; if no app handles it, startActivity throws and
            // the catch opens the web address instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            // Needed because the context may not be an Activity, and starting an activity from
            // such a context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (Exception ex)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            catch (Exception ex2)
            {
                // Only a failure of the web fallback is logged; a failure of the app-scheme
                // attempt leads straight to the fallback.
                errorLogger.logError(tag, "onYoutubeVideo", ex2);
            }
        }
    }

}
