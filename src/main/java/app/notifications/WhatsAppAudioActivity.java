/*
 * Finds audio files of one kind whose modification time falls in a window around a timestamp taken
 * from the launching intent, lists them in a RecyclerView, and plays the chosen one with
 * ExoPlayer, each row showing a seek bar and elapsed and total time. onCreate reads the extras and
 * calls onCargoLista, which checks storage access and starts SearchTask. The search result goes
 * through onAjustoBusqueda, which narrows or sorts the found files, rebuilds AudioAdapter and may
 * load a file into the player. Playback state is shared through mEstadoPlay, mIdReproduciendo and
 * the player, kept in step by togglePlay and a 50 ms Handler loop. Folder access comes back
 * through onActivityResult or onRequestPermissionsResult, and banner and interstitial ads are
 * loaded for non-premium users, with a close counter kept in preferences.
 */
package app.notifications;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lumaticsoft.wimlow.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The launching intent must carry the extras mPaquete, mFechaHora, mTipoArchivo and
 * mRetornoEvaluarArchivoMultimedia; onCreate reads all four before any search can run.
 */
public class WhatsAppAudioActivity extends AppCompatActivity {

	/**
	 * Tag passed as the first argument to every logError call in this class.
	 */
	private String mRegistroSistema="PantArchivosMultimediaAudio";
	
	/**
	 * Runs the searches and holds the found list that AudioAdapter is built from. A folder picked
	 * through request code 1111 replaces it.
	 */
	private FileManager mBuscarArchivosAudio;
	/**
	 * Rebuilt by each onAjustoBusqueda. togglePlay and mostrarProgresoActualizar reach its items
	 * and rows directly.
	 */
	private AudioAdapter mAdaptadorRecyclerListado;
	private AppHelper mAppHelper;

	private FrameLayout mLayoutAdView;

	/**
	 * Set when an interstitial loads, shown from onDestroy while mIntersticialPublicidadCargada is
	 * true, and cleared once it has been shown.
	 */
	private InterstitialAd iAdIntersticial;
	private boolean mCompraRealizada=false;

	/**
	 * SearchTask.onPreExecute replaces the dialog built in onCreate with the one that
	 * ProgressDialog.show returns.
	 */
	private ProgressDialog mProgresoProcesandoArchivos;
	private boolean mPermisosOtorgados=false;
	
	/**
	 * True while playback is meant to run. togglePlay flips it and copies it into the player's
	 * playWhenReady and the loaded row's active flag.
	 */
	private boolean mEstadoPlay=false;
	/**
	 * Holds the play state from the start of a seek-bar drag, so onStopTrackingTouch resumes only
	 * if audio was playing before the drag.
	 */
	private boolean mBusquedaReanudarPlay=false;
	private ExoPlayer mReproductor;
	/**
	 * Half-width of the search window in milliseconds, so a search spans mFechaHora minus this to
	 * mFechaHora plus this. onCreate sets it to 30000 before any search.
	 */
	private long mMargenTiempo=10000;
	/**
	 * Non-null only while a progress refresh is scheduled. togglePlay and onDestroy remove the
	 * callback and null it.
	 */
	private Handler mManejadorProgreso;
	/**
	 * True until the user picks a window from the dialog. While true, onAjustoBusqueda narrows a
	 * result to the file closest to mFechaHora.
	 */
	private boolean mCargaInicial=true;
	private Uri mUriArchivo;
	/**
	 * Adapter position of the file loaded in the player, or -1 when none is loaded.
	 */
	private int mIdReproduciendo=-1;
	/**
	 * Playback position restored from saved state. onAjustoBusqueda passes it to onCargarArchivo
	 * once and then resets it to 0.
	 */
	private long mPosicionReproduciendoSalvada=0;
	private String mPaquete;
	private String mTipoArchivo;
	/**
	 * Timestamp in milliseconds from the intent, used as the center of the search window.
	 */
	private long mFechaHora;
	private ErrorLogger mLogErrores;
	/**
	 * Set once the widened retry in onPostExecute has run, so a second empty result builds an
	 * empty list instead of searching again.
	 */
	private boolean mFinalizarBusqueda=false;
	/**
	 * Chooses which FileManager search SearchTask runs. A value matching neither case runs no
	 * search.
	 */
	private String mTipoArchivoMultimedia;
	/**
	 * Count of closes loaded from preferences. An interstitial is only requested once it reaches
	 * 9.
	 */
	private int mAppLanzada=0;
	private boolean mIntersticialCargandoPublicidad=false;
	private boolean mIntersticialPublicidadCargada=false;
	private boolean mPublicidadCargando=false;

	/**
	 * Posted by mostrarProgresoActualizar, and calls back into it, which keeps the refresh loop
	 * going.
	 */
	private final Runnable mVerificoProgreso = new Runnable() {

		@Override
		public void run() {
			try {

				mostrarProgresoActualizar();
			} catch (Exception e) {
				mLogErrores.logError(mRegistroSistema,"mVerificoProgreso", e);
			}
		}
	};
	
	@SuppressLint({"ClickableViewAccessibility", "WrongConstant"})
	private void onCargarArchivo(Uri mUri, int mPosicionLista, long mPosicionReproduccion, boolean mEmpezarPlay) {
		try {
			mIdReproduciendo=mPosicionLista;

			mUriArchivo=mUri;
						
			PlayerView mSimpleExoPlayerView=findViewById(R.id.simpleExoPlayerViewPantArchivosMultimediaAudio);

			// A new player is created on every load, after the previous one is released. The listener
			// below drives the progress refresh and the end-of-playback reset.
			if(mReproductor!=null)
				mReproductor.release();
			mReproductor=new ExoPlayer.Builder(getApplicationContext()).build();
			// The PlayerView is pointed at the new instance so its controls drive the player that
			// was just built.
			mSimpleExoPlayerView.setPlayer(mReproductor);
			mSimpleExoPlayerView.requestFocus();

			if(mReproductor!=null) {
				MediaItem mOrigenMultimedia=MediaItem.fromUri(mUriArchivo);

				mReproductor.setMediaItem(mOrigenMultimedia);
				mReproductor.prepare();
				// The seek is issued after prepare, so a restored position such as 45000 resumes
				// 45 seconds in.
				mReproductor.seekTo(mPosicionReproduccion);
				mEstadoPlay=mEmpezarPlay;
				mReproductor.setPlayWhenReady(mEstadoPlay);

				// The listener is added only to this player, so each reload needs its own
				// listener, which this call provides.
				mReproductor.addListener(new Player.Listener() {

					@Override
					public void onPlaybackStateChanged(int mEvento) {
						// 3: listo para reproducir, 4: reproducción finalizada
						switch (mEvento) {
							case Player.STATE_READY:
								try {
									// When the player becomes ready, one refresh shows the
									// duration. If mEstadoPlay is true, the same call also starts
									// the 50 ms loop.
									mostrarProgresoActualizar();
								} catch (Exception e) {
									mLogErrores.logError(mRegistroSistema,"onPlaybackStateChanged", e);
								}
								break;
							case Player.STATE_ENDED:
								try {
									// mEstadoPlay is forced true first so that togglePlay flips it
									// to false. That pauses, clears the row's pause icon and stops
									// the loop, and the seek to 0 makes the next play start from
									// the beginning.
									mEstadoPlay=true;
									togglePlay();
									mReproductor.seekTo(0);
								} catch (Exception e) {
									mLogErrores.logError(mRegistroSistema,"onPlaybackStateChanged", e);
								}
								break;
						}
					}
				});

			}
		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onCargarArchivo", e);
		}
	}

	/**
	 * Starts a search only when access is confirmed. A false check has already requested the
	 * storage permission on API 23 to 28, or shown the folder notice on API 29 and up. The result
	 * comes back through onRequestPermissionsResult or onActivityResult, each of which calls this
	 * method again.
	 */
	private void onCargoLista() {
		try {
			mPermisosOtorgados=onVerificarPermisos();
			// The else branch covers a granted permission when FileManager still reports no
			// accessible folder.
			if(mPermisosOtorgados)
				if(mBuscarArchivosAudio.isAccessible())
					new SearchTask().execute();
				else
					onGenerarAvisoSeleccionCarpeta();
		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema, "onCargoLista", e);
		}
	}
	
	/**
	 * Shows why folder access is needed, naming the app installed as mPaquete. OK opens
	 * FileManager's access intent with request code 1411, the neutral button opens a help video
	 * through AppHelper and closes, and cancel closes the activity.
	 */
	private void onGenerarAvisoSeleccionCarpeta() {
		try {
			PackageManager mPaqueteAplicacion=getPackageManager();
			ApplicationInfo mAplicacion;
			String mNombreAplicacion="";

			// If the package is not installed, getApplicationInfo throws and is caught here, so
			// the message shows an empty app name.
			try {
				mAplicacion=mPaqueteAplicacion.getApplicationInfo(mPaquete, 0);
				if(mAplicacion!=null)
					mNombreAplicacion=(String) mPaqueteAplicacion.getApplicationLabel(mAplicacion);
			} catch (Exception ignored) { }
			
			AlertDialog.Builder mConstructor=new AlertDialog.Builder(this);
			mConstructor.setMessage(getString(R.string.txt_sin_permisos_multimedia_explicacion, mNombreAplicacion)+".\n\n"+
									getString(R.string.txt_posibles_carpetas_whatsapp, "/WhatsApp/", "/Android/media/com.whatsapp/WhatsApp/"));
			mConstructor.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent intent=mBuscarArchivosAudio.createAccessIntent();
						startActivityForResult(intent, 1411);

					} catch (Exception e) {
						mLogErrores.logError(mRegistroSistema,"onGenerarAvisoSeleccionCarpeta-startActivityForResult", e);
					}
				}
			});
			mConstructor.setNeutralButton(getString(R.string.txt_ver_como), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						mAppHelper.openYoutubeVideo("bJkXaFdrhqQ");
						finish();
					} catch (Exception e) {
						mLogErrores.logError(mRegistroSistema,"onGenerarAvisoSeleccionCarpeta-startActivityForResult", e);
					}
				}
			});
			mConstructor.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			mConstructor.setIcon(android.R.drawable.ic_dialog_info);
			mConstructor.show();
		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onGenerarAvisoSeleccionCarpeta", e);
		}

		
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes must match the startActivityForResult calls: 1111 for the FolderPickerActivity picker and
		// 1411 for the access intent.
		switch (requestCode) {
			case 1111:
				try {
					if (resultCode == RESULT_OK) {

						// The picker returns the folder path in the mRuta extra. It is stored
						// under preference key 6500, the key that onPonerRutaArchivosMultimedia
						// and onVerificarPermisos read.
						String rutaCarpeta=data.getStringExtra("mRuta");

						SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("6500", rutaCarpeta);
						editor.apply();
						onPonerRutaArchivosMultimedia();
						// A new FileManager is built after the folder is saved, so the search that
						// follows uses a fresh instance.
						mBuscarArchivosAudio=new FileManager(getApplicationContext(), mPaquete);
						onCargoLista();
					}
				} catch (Exception e) {
					try {
						mLogErrores.logError(mRegistroSistema,"onRequestPermissionsResultCarpeta", e);
					} catch (Exception e1) {
						mLogErrores.logError(mRegistroSistema,"onVerificarProgreso", e1);
					}
				}
				break;
			case 1411:
				try {
					// Stays false when the result is not RESULT_OK or when addPermission rejects
					// the data, and both cases lead to the closing dialog.
					boolean mUriAñadido=false;
					if (resultCode == RESULT_OK) {

						synchronized(this){
							// The found list is emptied, so the next search fills it from scratch
							// and does not mix in files from the previous folder.
							mUriAñadido = mBuscarArchivosAudio.addPermission(data);
							mBuscarArchivosAudio.setFoundFiles(new ArrayList<>());
							onPonerRutaArchivosMultimedia();
						}
					}

					if(mUriAñadido)
						onCargoLista();
					else {
						AlertDialog.Builder mConstructor=new AlertDialog.Builder(this);
						mConstructor.setMessage(getString(R.string.txt_sin_permisos_multimedia));
						mConstructor.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						mConstructor.setIcon(android.R.drawable.ic_dialog_info);
						// Non-cancelable, so the only way out is OK, which finishes the activity.
						mConstructor.setCancelable(false);
						mConstructor.show();
					}

				} catch (Exception e) {
					mLogErrores.logError(mRegistroSistema,"onVerificarProgreso", e);
				}
				break;
		}
		
	}
	
	/**
	 * Click handler matched by view id for the back image, the folder-path text and the
	 * window-size text. Other ids do nothing.
	 */
	public void onClick(View mVistaClic) {
		AlertDialog.Builder mConstructor;
		
		try {
			int mvID=mVistaClic.getId();

			if(mvID==R.id.imageViewPantArchivosMultimediaAudioBotonVolver)
				finish();
			else if(mvID==R.id.textViewPantArchivosMultimediaAudioRutaCambiar) {
				
				// Cancel in this dialog closes the activity, not just the dialog.
				mConstructor=new AlertDialog.Builder(this);
				mConstructor.setMessage(getString(R.string.txt_posibles_carpetas_whatsapp, "/WhatsApp/", "/Android/media/com.whatsapp/WhatsApp/"));
				mConstructor.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// From API 29 the folder is chosen through FileManager's access
							// intent; older versions use the FolderPickerActivity picker.
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
								Intent intent=mBuscarArchivosAudio.createAccessIntent();
								startActivityForResult(intent, 1411);
							}
							else {
								Intent mIntento=new Intent(WhatsAppAudioActivity.this,FolderPickerActivity.class);
								startActivityForResult(mIntento, 1111);
							}
						} catch (Exception e) {
							mLogErrores.logError(mRegistroSistema,"textViewPantArchivosMultimediaAudioRutaCambiar", e);
						}
					}
				});
				mConstructor.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				mConstructor.setIcon(android.R.drawable.ic_dialog_info);
				mConstructor.setCancelable(false);
				mConstructor.show();
			} else if(mvID==R.id.textViewPantArchivosMultimediaAudioTiempoCambiar){
								
				// togglePlay flips a playing state to paused, so audio stays paused while the
				// window choice is open.
				if(mEstadoPlay)
					togglePlay();
				
				// Window sizes in whole seconds. They are shown as-is and converted to a margin on
				// selection.
				final String[] mListado={"10", "20", "40", "60", "120", "180", "240", "300", "360"};
				
				int mIndiceItem=0;
				long mValor;
				
				for(int i = 0; i<mListado.length;i++){
					// Each entry is the full window in seconds, and the margin is half of it in
					// milliseconds, so "40" gives 20000. The loop preselects the first entry whose
					// half is at least the current margin. With a margin of 30000 that is "60",
					// and any margin above 180000 leaves entry 0 checked.
					mValor=(Long.parseLong(mListado[i])/2)*1000;
					
					if(mMargenTiempo<=mValor){
						mIndiceItem=i;
						break;
					}
				}
				
				mConstructor=new AlertDialog.Builder(this);
				mConstructor.setCancelable(false);
				mConstructor.setTitle(getString(R.string.txt_seleccione_parametro));
				// Picking an entry stops the player, clears the loaded row, converts the entry to
				// a margin and searches again. For example "120" gives 60000, a window of
				// mFechaHora plus or minus 60 seconds.
				mConstructor.setSingleChoiceItems(mListado, mIndiceItem, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							mEstadoPlay=false;
							mIdReproduciendo=-1;
							
							if(mReproductor!=null)
								mReproductor.stop();

							mMargenTiempo=(Long.parseLong(mListado[which])/2)*1000;

							// With mCargaInicial false, onAjustoBusqueda sorts every found file
							// instead of keeping only the closest one.
							mCargaInicial=false;
							mBuscarArchivosAudio.setFoundFiles(new ArrayList<>());
							new SearchTask().execute();

							dialog.dismiss();
							
							((TextView)findViewById(R.id.textViewPantArchivosMultimediaAudioTiempo)).setText(getString(R.string.txt_archivos_de_audio_segundos_tolerancia, mListado[which]));

						} catch (Exception e) {
							mLogErrores.logError(mRegistroSistema,"onClick-Selecc-ParametroSegundo", e);
						}
					}
				});
				
				// Cancel only closes the dialog, leaving playback paused by the togglePlay above.
				mConstructor.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				mConstructor.show();
				
			}
		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema, "onClick", e);
		}
	}
	
	/**
	 * Runs the FileManager search on an AsyncTask worker thread. The progress dialog is managed on
	 * the UI thread in onPreExecute and onPostExecute.
	 */
	private class SearchTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... mIgnorar) {
			try {

				// Any exception here is swallowed, so an uncancelled task still returns true and
				// onPostExecute reads whatever list FileManager holds.
				switch (mTipoArchivoMultimedia) {
					case "MULTIMEDIA_WHATSAPP_NOTA_DE_VOZ":
						// With mFechaHora 1000000 and a margin of 30000, the search covers 970000
						// to 1030000.
						mBuscarArchivosAudio.findWhatsAppVoiceNotes(mFechaHora - mMargenTiempo, mFechaHora + mMargenTiempo, mTipoArchivo);
						break;

					case "MULTIMEDIA_WHATSAPP_AUDIO_ENVIADO":
						mBuscarArchivosAudio.findSentWhatsAppAudios(mFechaHora - mMargenTiempo, mFechaHora + mMargenTiempo, mTipoArchivo);
						break;

				}

			} catch (Exception ignored) {}

			// isCancelled is true only after the dialog's cancel listener has called cancel(true).
			if (isCancelled()) {
				return false;
			} else {
				return true;
			}
		}
		
		@Override
		protected void onPreExecute() {
			try {
				
				// Indeterminate and cancelable. Back cancels the task, after which AsyncTask calls
				// onCancelled instead of onPostExecute, so the list is left as it was.
				mProgresoProcesandoArchivos=ProgressDialog.show(
						WhatsAppAudioActivity.this, null,
						getString(R.string.txt_cargando)+"...",
						true,
						true,
						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								
								cancel(true);
							}
						});
			} catch (Exception ignored) {}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				mProgresoProcesandoArchivos.setMessage(
						getString(R.string.txt_cargando)
								+ " " + values[0]);
			} catch (Exception ignored) {}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				
				if (result) {
					try {
						
						if(mBuscarArchivosAudio.getFoundFiles().size()>=1)
							onAjustoBusqueda();
						else {
							if(!mFinalizarBusqueda) {
								// This dialog is dismissed before the retry, because the retry's
								// onPreExecute opens a new one and overwrites the field.
								mProgresoProcesandoArchivos.dismiss();
								mFinalizarBusqueda=true;
								mMargenTiempo=120000;
								new SearchTask().execute();
								// The retry's own dialog stays until its search ends.
								return;
							}
							// No file in the window: the list is rebuilt empty.
							onAjustoBusqueda();
						}
					} catch (Exception e) {
						mLogErrores.logError(mRegistroSistema, "onPostExecute", e);
					}

				}

				// The dialog is dismissed once the list has been handled.
				mProgresoProcesandoArchivos.dismiss();
			} catch (Exception e) {
				mLogErrores.logError(mRegistroSistema, "onPostExecute result", e);
			}

		}

	}

	/**
	 * Keeps its own list of the found holders. The outer activity reads items directly to set the
	 * active flag, which picks the pause or play icon for each row.
	 */
	private class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder>{
		private final List<ListenerHolder> items = new ArrayList<>();
		
		public AudioAdapter(ArrayList<ListenerHolder> audios) {
			try {
				// addAll copies the references, so setActive on an item changes the same
				// ListenerHolder objects that FileManager returned.
				items.addAll(audios);
			} catch (Exception e) {
				mLogErrores.logError(mRegistroSistema, "RecyclerListAdapter", e);
			}
		}

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public void onBindViewHolder(final ViewHolder holder, int position) {
			try {

				if(items.get(position).getActive())
					holder.playButton.setImageResource(R.drawable.icono_pausa);
				else
					holder.playButton.setImageResource(R.drawable.icono_reproducir);

				// Only the loaded row shows live progress, and every other row is reset to an
				// empty time and a zero bar.
				if(position==mIdReproduciendo){
					if(mReproductor!=null) {
						if (mReproductor.getDuration()>0) {
							// The duration > 0 check avoids dividing by zero. With getCurrentPosition() = 30000,
							// duration 120000 and max 100, the bar shows 25.
							holder.seekBar.setProgress((int) (mReproductor.getCurrentPosition() * holder.seekBar.getMax() / mReproductor.getDuration()));
						}
					} else {
						holder.durationText.setText("");
						holder.seekBar.setProgress(0);
					}

				} else {
					holder.durationText.setText("");
					holder.seekBar.setProgress(0);
				}

				holder.playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {

							// Tapping the loaded row toggles it. Tapping another row stops the
							// current player, clears the old row's icon and loads the tapped file
							// from position 0.
							if(mIdReproduciendo==holder.getAdapterPosition()) {
								togglePlay();
							} else {
								if(mReproductor!=null) {
									mReproductor.stop();
									if (mIdReproduciendo >= 0 && mIdReproduciendo <= items.size() - 1) {
										items.get(mIdReproduciendo).setActive(false);
										notifyItemChanged(mIdReproduciendo);
									}
								}

								// The tapped row plays: onCargarArchivo starts it with its start flag
								mEstadoPlay=true;
								onCargarArchivo(items.get(holder.getAdapterPosition()).getFile().getUri(), holder.getAdapterPosition(),0, true);
								// mIdReproduciendo was just set by onCargarArchivo to the tapped
								// position, so this marks the new row as playing.
								items.get(mIdReproduciendo).setActive(true);
								notifyItemChanged(mIdReproduciendo);
							}
						} catch (Exception e) {
							mLogErrores.logError(mRegistroSistema, "onBindViewHolder-onItemClick", e);
						}
					}
				});

				if(position==mIdReproduciendo){
					// On the loaded row, returning false lets the SeekBar handle drags.
					holder.seekBar.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return false;
						}
					});

					holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							try {

								// getDuration() is not positive until the player knows the length,
								// so nothing is formatted before then.
								if(mReproductor.getDuration()>0) {
									// Total as mm:ss. For 125000 ms, minutes are 125000/60000 = 2
									// and seconds are 125 - 2*60 = 5, giving "02:05".
									String mDuracionTotal=String.format("%02d", (mReproductor.getDuration() / (1000 * 60))) + ":" + String.format("%02d", ((mReproductor.getDuration() / 1000) - ((mReproductor.getDuration() / (1000 * 60)) * 60)));
									// Bar progress scaled to milliseconds. Progress 25 of 100 on
									// 120000 gives 30000, shown as "00:30".
									long mPosicion=(seekBar.getProgress()*mReproductor.getDuration()/seekBar.getMax());

									String mDuracionActual=String.format("%02d", ((int) (mPosicion/1000)/ 60))+ ":" + String.format("%02d", ((int) (mPosicion/1000))- ((((int) (mPosicion/1000)) / 60) * 60));

									holder.durationText.setText(mDuracionActual + " / "+mDuracionTotal);
								}

							} catch (Exception e) {
								mLogErrores.logError(mRegistroSistema, "onBindViewHolder-mSeekBarProgreso-onProgressChanged", e);
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							try {

								// The play state is saved and playback paused for the drag, so the
								// position does not advance under the thumb.
								mBusquedaReanudarPlay=mEstadoPlay;

								if(mEstadoPlay)
									togglePlay();

							} catch (Exception e) {
								mLogErrores.logError(mRegistroSistema, "onBindViewHolder-mSeekBarProgreso-onStartTrackingTouch", e);
							}
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							try {
								// Same scaling as onProgressChanged. For example, progress 50 of
								// 100 on 90000 seeks to 45000.
								long mProgreso=(seekBar.getProgress()*mReproductor.getDuration()/seekBar.getMax());

								// A drag to the far end passes getDuration() - 10 to seekTo rather
								// than the full length.
								if(mProgreso>=mReproductor.getDuration())
									mReproductor.seekTo(mReproductor.getDuration() - 10);
								else
									mReproductor.seekTo(mProgreso);

								// Playback resumes only if it was playing when the drag began.
								if(mBusquedaReanudarPlay)
									togglePlay();

							} catch (Exception e) {
								mLogErrores.logError(mRegistroSistema, "onBindViewHolder-mSeekBarProgreso-onStopTrackingTouch", e);
							}
						}
					});

				} else {
					// Rows other than the loaded one consume all touches, so their bars cannot be
					// dragged.
					holder.seekBar.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
				}

				holder.nameText.setText(items.get(position).getFile().getName());
				// Shows the medium locale date on the first line and the HH:mm:ss time on the
				// second, both from the file's lastModified.
				holder.dateText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(items.get(position).getFile().lastModified())+"\n"+new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(items.get(position).getFile().lastModified()));

			} catch (Exception e) {
				mLogErrores.logError(mRegistroSistema, "onBindViewHolder", e);
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.pant_archivos_multimedia_audio_item, parent, false);
			return new ViewHolder(itemView);
		}

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.size();
		}
		
		
        /**
         * Caches the row's views so binding does not look them up again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
    		public final TextView dateText;
    		public final TextView durationText;
    		public final TextView nameText;
    		public final FloatingActionButton playButton;
    		public final SeekBar seekBar;
    		
    		public ViewHolder (View mVista){
    			super(mVista);
    			
    			playButton=(FloatingActionButton)mVista.findViewById(R.id.floatingActionButtonPantArchivoMultimediaAudioPlayPausa);
    			nameText=(TextView)mVista.findViewById(R.id.textViewPantArchivoMultimediaAudioNombreArchivo);
    			seekBar=(SeekBar)mVista.findViewById(R.id.seekBarPantArchivoMultimediaAudio);
    			durationText=(TextView)mVista.findViewById(R.id.textViewPantArchivoMultimediaAudioDuracionArchivo);
				dateText=(TextView)mVista.findViewById(R.id.textViewPantArchivoMultimediaAudioFechaCreacion);
    		}   		
    	}
	}

	/**
	 * Flips the play state and copies it to the loaded row's icon and the player. Playing starts
	 * the progress loop, and pausing removes any pending refresh.
	 */
	private void togglePlay(){
		try {
			mEstadoPlay=!mEstadoPlay;

			// The bounds check skips the row update when nothing is loaded (-1) or the position is
			// past the list.
			if(mIdReproduciendo>=0 && mIdReproduciendo<=mAdaptadorRecyclerListado.items.size()-1){
				mAdaptadorRecyclerListado.items.get(mIdReproduciendo).setActive(mEstadoPlay);
				mAdaptadorRecyclerListado.notifyItemChanged(mIdReproduciendo);
			}

			mReproductor.setPlayWhenReady(mEstadoPlay);

			if(mEstadoPlay)
				mostrarProgresoActualizar();
			else if(mManejadorProgreso!=null){
				mManejadorProgreso.removeCallbacks(mVerificoProgreso);
				mManejadorProgreso=null;
			}
		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onPlayPause", e);
		}
	}

	/**
	 * Shows the path of the folder stored under key 6500. A plain path such as
	 * /storage/emulated/0/Music parses to the same path, and an empty preference shows an empty
	 * path.
	 */
	private void onPonerRutaArchivosMultimedia() {
		try {
			String mRutaCarpeta = "";
			String mCarpetaUri = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("6500","");

			if(!mCarpetaUri.equals(""))
				mRutaCarpeta = Uri.parse(mCarpetaUri).getPath();
			
			((TextView)findViewById(R.id.textViewPantArchivosMultimediaAudioRuta)).setText(getString(R.string.txt_archivos_de_audio_ruta, mRutaCarpeta));
		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onPonerRutaArchivosMultimedia", e);
		}
		
	}

	/**
	 * Loads an interstitial only for a non-premium user, when none is already loading, AppHelper
	 * allows it, and at least 9 closes have been counted.
	 */
	private void onCargarPublicidadIntersticial() {
		try {
			if(!mCompraRealizada) {
				if(!mIntersticialCargandoPublicidad) {
					if (mAppHelper.shouldShowAd(false)) {
						if (mAppLanzada >= 9) {
							mIntersticialCargandoPublicidad = true;

							InterstitialAd.load(this, getString(R.string.id_admob_intersticial), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
								@Override
								public void onAdFailedToLoad(LoadAdError adError) {
									try {
										mIntersticialCargandoPublicidad=false;
										mIntersticialPublicidadCargada=false;

										// A failed load clears both flags, so a later call can try
										// again, and logs a select_content event to Firebase
										// Analytics.
										FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

										Bundle mBundle = new Bundle();
										mBundle.putString("item_id", "Evento");
										mBundle.putString("content_type", "Audio");

										mFirebaseAnalytics.logEvent("select_content", mBundle);

									} catch (Exception e) {
										mLogErrores.logError(mRegistroSistema, "onAdFailedToLoad", e);
									}
								}

								@Override
								public void onAdLoaded(InterstitialAd mAnuncio) {
									try {
										iAdIntersticial = mAnuncio;
										mIntersticialPublicidadCargada = true;

										iAdIntersticial.setFullScreenContentCallback(new FullScreenContentCallback() {
											@Override
											public void onAdDismissedFullScreenContent() {
											}

											@Override
											public void onAdFailedToShowFullScreenContent(AdError adError) {
											}

											// Showing uses up the ad, so the reference and both
											// flags are cleared.
											@Override
											public void onAdShowedFullScreenContent() {
												iAdIntersticial = null;
												mIntersticialCargandoPublicidad = false;
												mIntersticialPublicidadCargada = false;
											}
										});
									} catch (Exception e) {
										mLogErrores.logError(mRegistroSistema, "onAdLoaded", e);
									}
								}
							});
						}
					}
				}
			}
		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onVerificarCargoPublicidad", e);
		}
	}

	/**
	 * On API 23 to 28 this checks and, if needed, requests READ_EXTERNAL_STORAGE with request code
	 * 2308. Otherwise it asks FileManager and shows the folder notice on API 29 and up. Below API
	 * 29 with access, a default folder is stored when none is saved yet.
	 */
	private boolean onVerificarPermisos() {
		boolean mPermisos=true;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
				mPermisos = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				if (!mPermisos) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2308);
					// A request was just sent, so false is returned and onRequestPermissionsResult
					// continues the flow.
					mPermisos = false;
				}
			} else {
				mPermisos=mBuscarArchivosAudio.isAccessible();

				if(!mPermisos && Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
					onGenerarAvisoSeleccionCarpeta();

			}
			
			if (mPermisos) {
				try {
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						
						SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
						
						String mCarpetaUri=sharedPref.getString("6500","");
						
						// Only runs when no folder is saved, so a user's earlier choice is never
						// overwritten.
						if(mCarpetaUri.equals("")){
							// The two candidate folders are tried in order, and the storage root
							// is used when neither exists.
							File mArchivos=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"WhatsApp");

							if(!mArchivos.exists()){
								mArchivos=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Android/media/com.whatsapp/WhatsApp");
							}

							if(!mArchivos.exists())
								mArchivos=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator);

							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putString("6500", mArchivos.getAbsolutePath());
							editor.apply();
							
							onPonerRutaArchivosMultimedia();
						}
					}
				} catch (Exception e) {
					mLogErrores.logError(mRegistroSistema,"onClickWhatsApp", e);
				}
			}

		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onVerificarPermisos", e);
		}

		return mPermisos;
	}

	/**
	 * Adds one anchored adaptive banner to mLayoutAdView when AppHelper allows ads.
	 * mPublicidadCargando stays true after a successful load, so later calls add nothing.
	 */
	private void onCargarPublicidad() {
		try {
			if (mAppHelper.shouldShowAd(true)) {
				// This guards against adding a second banner view to mLayoutAdView on repeated
				// calls. The onAdFailedToLoad callback clears the flag and hides the container.
				if(!mPublicidadCargando) {
                    mPublicidadCargando = true;
                    mLayoutAdView.setVisibility(View.VISIBLE);

                    OnInitializationCompleteListener initializationListener = new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    };

                    MobileAds.initialize(this, initializationListener);

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    float widthPixels = displayMetrics.widthPixels;
                    float density = displayMetrics.density;
                    // Banner width in dp is pixels divided by density. For example, 1080 px at
                    // density 2.625 gives 411.
                    int admWidth = (int) (widthPixels / density);
                    BaseAdView mAdMob = new AdView(this);
                    mAdMob.setAdUnitId(getString(R.string.id_admob_banner));
                    mLayoutAdView.addView(mAdMob);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdMob.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, admWidth));

                    mAdMob.loadAd(adRequest);

                    mAdMob.setAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                        }

                        @Override
                        public void onAdClosed() {
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            try {
                                mPublicidadCargando=false;
                                // A failed load hides the container and clears the flag, so
                                // another call may try again.
                                mLayoutAdView.setVisibility(View.GONE);
                            } catch (Exception ignored) {}
                        }

                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdOpened() {
                        }

                    });
                }
			}
		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onVerificarPremium", e);
		}
	}

	/**
	 * Redraws the loaded row, whose bind updates the seek bar and time, then replaces any pending
	 * refresh with a new one 50 ms later while playing.
	 */
	private void mostrarProgresoActualizar() {
		try {
			
			if(mReproductor!=null)
				mAdaptadorRecyclerListado.notifyItemChanged(mIdReproduciendo);
			
			if(mManejadorProgreso!=null){
				// The old callback is removed first, so only one refresh is ever pending.
				mManejadorProgreso.removeCallbacks(mVerificoProgreso);
				mManejadorProgreso=null;
			}
			
			// new Handler() uses the looper of the thread that calls it.
			// mVerificoProgreso calls back into this method, so this loop reposts itself every 50
			// ms while playing, until togglePlay pauses and nulls the handler. While paused no loop
			// runs, so it cannot reset a dragged thumb.
			if(mEstadoPlay) {
				mManejadorProgreso=new Handler();
				mManejadorProgreso.postDelayed(mVerificoProgreso, 50);
			}
		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onVerificarProgreso", e);
		}
	}

	/**
	 * Shapes the found list before display. On first load it keeps only the closest file and
	 * shrinks the margin to its distance, and after a window choice it sorts all found files. It
	 * then rebuilds the adapter, may load a file, and writes the window labels.
	 */
	private void onAjustoBusqueda() {
		try {
			if (mCargaInicial && mBuscarArchivosAudio.getFoundFiles().size()==1) {
				// A single file sets the margin to its distance. With mFechaHora 1000000 and the
				// file at 1012000, the margin becomes 12000 and the label shows 24 seconds.
				mMargenTiempo=Math.abs(mFechaHora-mBuscarArchivosAudio.getFoundFiles().get(0).getFile().lastModified());
			} else if (mCargaInicial && mBuscarArchivosAudio.getFoundFiles().size()>1) {

				// Only files within 200000 ms can be picked. With distances 5000, 3000 and 8000,
				// the one at 3000 is kept and becomes the margin. Equal distances keep the earlier
				// file, and if none is that close the list stays whole.
				long mLimite=200000;
				ListenerHolder mEncontrado=new ListenerHolder();

				for(ListenerHolder mArchivo : mBuscarArchivosAudio.getFoundFiles()) {
					long mTiempoActual = Math.abs(mFechaHora - mArchivo.getFile().lastModified());

					if (mTiempoActual < mLimite) {
						mLimite = mTiempoActual;
						mEncontrado = mArchivo;
					}
				}

				if(mEncontrado.getFile()!=null){
					ArrayList<ListenerHolder> mListaFiltro = new ArrayList<>();
					mListaFiltro.add(mEncontrado);
					mMargenTiempo = mLimite;
					mBuscarArchivosAudio.setFoundFiles(mListaFiltro);
				}
			} else if(mBuscarArchivosAudio.getFoundFiles().size()>1){

				// Each file is wrapped in TimedNotification so Arrays.sort uses its compareTo. The
				// sorted files are then rewrapped in new holders, so no row is marked active
				// afterwards.
				TimedNotification[] mListadoArchivos=new TimedNotification[mBuscarArchivosAudio.getFoundFiles().size()];
				int i=0;

				for(ListenerHolder mArchivo : mBuscarArchivosAudio.getFoundFiles()){
					mListadoArchivos[i]=new TimedNotification(mArchivo.getFile());
					i++;
				}

				Arrays.sort(mListadoArchivos);
				ArrayList<ListenerHolder> mListaFiltro = new ArrayList<>();
				for (int j = 0; j < mListadoArchivos.length; j++) {
					ListenerHolder mCandidato=new ListenerHolder();
					mCandidato.setFile(mListadoArchivos[j].getFile());

					mListaFiltro.add(mCandidato);
				}

				mBuscarArchivosAudio.setFoundFiles(mListaFiltro);
			}
		} catch (Exception e) {
			try {
				mLogErrores.logError(mRegistroSistema,"onAjustoBusqueda-onCargoLista>1", e);

			} catch (Exception e3) {
				mLogErrores.logError(mRegistroSistema,"onAjustoBusqueda", e3);
				return;
			}
		}

		try{
			//Asigno los datos al adaptador del RecyclerView
			mAdaptadorRecyclerListado=new AudioAdapter(mBuscarArchivosAudio.getFoundFiles());

			//Asigno el adaptador al RecyclerView
			RecyclerView mRecyclerViewListado=(RecyclerView)findViewById(R.id.recyclerViewPantArchivosMultimediaAudio);
			mRecyclerViewListado.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
			mRecyclerViewListado.setAdapter(mAdaptadorRecyclerListado);
			// With no item animator, the 50 ms row refreshes redraw without change animations.
			mRecyclerViewListado.setItemAnimator(null);

			// onCargarArchivo sets mEstadoPlay from its start flag, so the previous value is kept
			// in mEmpezarPlay and passed on.
			boolean mEmpezarPlay=mEstadoPlay;
			mEstadoPlay=true;

			// A file is loaded when the list has exactly one, or when a row was restored from
			// saved state. After a window choice mIdReproduciendo is -1, so a longer list waits
			// for a tap.
			if((mBuscarArchivosAudio.getFoundFiles().size()==1 || mIdReproduciendo>=0)) {
				if (mIdReproduciendo == -1) {
					mIdReproduciendo=0;
					// The only file on a fresh list starts playing at once.
					mEmpezarPlay=true;
				}

				onCargarArchivo(mBuscarArchivosAudio.getFoundFiles().get(mIdReproduciendo).getFile().getUri(), mIdReproduciendo, mPosicionReproduciendoSalvada, mEmpezarPlay);
				// mEstadoPlay now equals mEmpezarPlay, so the row icon matches the player.
				mAdaptadorRecyclerListado.items.get(mIdReproduciendo).setActive(mEstadoPlay);
				mAdaptadorRecyclerListado.notifyItemChanged(mIdReproduciendo);
			}

			// The restored position applies to one load only.
			mPosicionReproduciendoSalvada =0L;
			
			((TextView)findViewById(R.id.textViewPantArchivosMultimediaAudioTiempo)).setText(getString(R.string.txt_archivos_de_audio_segundos_tolerancia, String.valueOf((int)(mMargenTiempo * 2 / 1000))));

			String mFechaÚnicoDiaBuscado;
			TextView mAvisoFechaHora=(TextView)findViewById(R.id.textViewPantArchivosMultimediaAudioFechas);

			// When the window's end is still in the future, the label ends at the current time
			// instead of mFechaHora plus the margin.
			if(Calendar.getInstance().getTime().getTime()<(mFechaHora+ mMargenTiempo)) {
				mFechaÚnicoDiaBuscado = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime().getTime());
				mAvisoFechaHora.setText(getString(R.string.txt_archivos_de_audio_fechas, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(mFechaHora - mMargenTiempo), DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Calendar.getInstance().getTime().getTime())));
			} else {
				mFechaÚnicoDiaBuscado = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format((mFechaHora+ mMargenTiempo));
				mAvisoFechaHora.setText(getString(R.string.txt_archivos_de_audio_fechas, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(mFechaHora - mMargenTiempo), DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format((mFechaHora+ mMargenTiempo))));
			}

			// When both ends of the window fall on the same day, the label is rewritten with times
			// only, in HH:mm:ss.
			if(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format((mFechaHora-mMargenTiempo)).equals(mFechaÚnicoDiaBuscado))
				if(Calendar.getInstance().getTime().getTime()<(mFechaHora+ mMargenTiempo))
					mAvisoFechaHora.setText(getString(R.string.txt_archivos_de_audio_fechas, new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(mFechaHora-mMargenTiempo), new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime().getTime())));
				else
					mAvisoFechaHora.setText(getString(R.string.txt_archivos_de_audio_fechas, new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(mFechaHora-mMargenTiempo), new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format((mFechaHora+ mMargenTiempo))));

		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onAjustoBusqueda", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			mLogErrores = new ErrorLogger(getApplicationContext());
			mAppHelper = new AppHelper(getApplicationContext());
		} catch (Exception mErrorInicial) {
			mErrorInicial.printStackTrace();
			finish();
		}
		
		try {
			setContentView(R.layout.pant_archivos_multimedia_audio);

			mPaquete=getIntent().getExtras().getString("mPaquete");
			mFechaHora=getIntent().getExtras().getLong("mFechaHora");
			mTipoArchivo=getIntent().getExtras().getString("mTipoArchivo");
			mTipoArchivoMultimedia=getIntent().getExtras().getString("mRetornoEvaluarArchivoMultimedia");

			mBuscarArchivosAudio=new FileManager(getApplicationContext(), mPaquete);
			mProgresoProcesandoArchivos = new ProgressDialog(this);
			mProgresoProcesandoArchivos.setCancelable(true);
			mProgresoProcesandoArchivos.setCanceledOnTouchOutside(false);
			mProgresoProcesandoArchivos.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			((TextView)findViewById(R.id.textViewPantArchivosMultimediaAudioTiempo)).setText(getString(R.string.txt_archivos_de_audio_segundos_tolerancia, "60"));

			onPonerRutaArchivosMultimedia();
			// 30000 matches the "60" label written above, since 2 * 30000 / 1000 = 60.
			mMargenTiempo=30000;
			mEstadoPlay=true;

			// Saved state overrides the defaults, including a margin the user picked and the row
			// that was playing.
			if(savedInstanceState!=null){
				mEstadoPlay=savedInstanceState.getBoolean("mEstadoPlay");
				mBusquedaReanudarPlay=savedInstanceState.getBoolean("mEstadoPlayAntesBusqueda");
				mCargaInicial=savedInstanceState.getBoolean("mCargaInicial");
				mIdReproduciendo=savedInstanceState.getInt("mIdReproduciendo");
				mMargenTiempo=savedInstanceState.getLong("mMargenTiempo");
				mPosicionReproduciendoSalvada=savedInstanceState.getLong("mPosicionReproduciendoSalvada");
			}
			
			onCargoLista();
		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onCreate", e);
		}

		try {
			mCompraRealizada=AppHelper.isPremiumUser(getApplicationContext());

			if(!mCompraRealizada){
				// Key 10200 holds the close count that onDestroy increments and stores.
				mAppLanzada=getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt("10200",0);
				onCargarPublicidadIntersticial();
			}

		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onCreate-AdMob", e);
		}

		try{
			mLayoutAdView=(FrameLayout) findViewById(R.id.frameLayoutAdViewPantArchivosMultimediaAudio);
			onCargarPublicidad();
		}catch (Exception e){
			mLogErrores.logError(mRegistroSistema,"onCreate CargarAds", e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			if(mReproductor!=null) {
				mReproductor.stop();
                mReproductor.release();
				mReproductor=null;
			}

			if(mManejadorProgreso!=null){
				mManejadorProgreso.removeCallbacks(mVerificoProgreso);
				mManejadorProgreso=null;
			}

			// A rotation is no close.
			if(!mCompraRealizada && !isChangingConfigurations()) {
				mAppLanzada++;

                if(mIntersticialPublicidadCargada) {
                    // The counter restarts from 0 whenever a loaded interstitial is passed to show,
                    // so the next one needs another 9 closes.
                    mAppLanzada = 0;
                    iAdIntersticial.show(this);
                }

				SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putInt("10200", mAppLanzada);
				editor.apply();
			}

		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onDestroy", e);
		}
	}

	/**
	 * Handles the runtime request sent with code 2308 by onVerificarPermisos.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[],
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,
				permissions,
				grantResults);

		if (requestCode == 2308) {
			boolean mPermisoOtorgado=false;

			try {

				// A grant of READ_EXTERNAL_STORAGE anywhere in the arrays is enough to reload the
				// list. Otherwise a dialog closes the activity on OK.
				for(int i=0;i<grantResults.length;i++) {
					if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i]==PackageManager.PERMISSION_GRANTED) {
						mPermisoOtorgado=true;
						break;
					}
				}

				if (mPermisoOtorgado) {
					onCargoLista();
				} else{
					AlertDialog.Builder mConstructor=new AlertDialog.Builder(this);
					mConstructor.setMessage(getString(R.string.txt_sin_permisos_otorgados));
					mConstructor.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();							
						}
					});
					mConstructor.setIcon(android.R.drawable.ic_dialog_info);
					mConstructor.show();
				}

			} catch (Exception e) {
				try {
					mLogErrores.logError(mRegistroSistema,"onRequestPermissionsResult", e);

				} catch (Exception e1) {
					mLogErrores.logError(mRegistroSistema,"onRequestPermissionsResult", e1);
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try {
			outState.putBoolean("mEstadoPlay", mEstadoPlay);
			outState.putBoolean("mEstadoPlayAntesBusqueda", mBusquedaReanudarPlay);
			outState.putBoolean("mCargaInicial", mCargaInicial);
			outState.putInt("mIdReproduciendo", mIdReproduciendo);
			outState.putLong("mMargenTiempo", mMargenTiempo);

			// The value of getCurrentPosition() comes back as mPosicionReproduciendoSalvada and is passed to
			// onCargarArchivo on the next list build.
			if(mReproductor!=null)
				outState.putLong("mPosicionReproduciendoSalvada", mReproductor.getCurrentPosition());
			else
				outState.putLong("mPosicionReproduciendoSalvada", 0);
		} catch (Exception e) {
			mLogErrores.logError(mRegistroSistema,"onSaveInstanceState", e);
		}
	}

}
