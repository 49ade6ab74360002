/*
 * Lets the user manage a list of quick-reply texts: add them, delete them by swipe or by a per-row
 * delete button, and reorder them by dragging. onCreate reads the list from the app's private
 * SharedPreferences as one string joined by a separator, and loadQuickReplies splits it and wires
 * the RecyclerView, the adapter, the swipe callback and an ItemDecoration. The adapter's items
 * list is the single shared state: the text watcher checks it for duplicates, button taps and
 * gestures change it, and onDestroy joins it back and stores it under the same key. onStart shows
 * a banner ad when the premium check allows it.
 */
package app.notifications;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.lumaticsoft.wimlow.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class QuickRepliesActivity extends AppCompatActivity {

    /**
     * Tag passed with every logError call in this class, so logged failures can be traced back to
     * this screen.
     */
    String logTag="PantOpcionesRespuestasRapidas";
    ErrorLogger logger;
    private AppHelper premiumChecker;
    private QuickRepliesAdapter adapter;
    private DeleteTouchCallback swipeCallback;
    private EditText answerInput;
    private TextView addButton;
    /**
     * Makes onDestroy write the list at most once for this instance.
     */
    private boolean saved=false;

    private FrameLayout adContainer;
    /**
     * Set before an ad request starts and cleared only when loading fails, so repeated onStart
     * calls do not stack requests and a failed load can be retried.
     */
    private boolean adLoading=false;

    /**
     * Builds a fresh adapter from the stored string. For example
     * "Hi////WatchDroidSeparadorRR////Bye" gives the two rows "Hi" and "Bye", and a blank or
     * whitespace-only string gives an empty list.
     */
    private void loadQuickReplies(String raw){
        try {
            ArrayList<String> values = new ArrayList<>();
            // Needed because splitting an empty string returns one empty element, which would
            // otherwise show up as a blank row.
            if(!raw.trim().equals("")){
                values.addAll(Arrays.asList(raw.split("////WatchDroidSeparadorRR////")));
            }
            adapter=new QuickRepliesAdapter(values);
            RecyclerView recycler=findViewById(R.id.recyclerViewPantRespuestasRapidas);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            // Kept in a field because the decoration below reads its actionState to tell a swipe
            // animation apart from other animations.
            swipeCallback = new DeleteTouchCallback(adapter, this.getApplicationContext());
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                    try {
                        // Fills the gap between the rows that are being animated
                        if (parent.getItemAnimator().isRunning() && swipeCallback.actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                            int width = parent.getWidth();
                            int count = parent.getLayoutManager().getChildCount();
                            View topView = null;
                            View bottomView = null;
                            // After the loop, topView is the last child shifted upward and
                            // bottomView is the first child shifted downward, so together they
                            // bound the gap left by the removed row.
                            for (int i = 0; i < count; i++) {
                                View view = parent.getLayoutManager().getChildAt(i);

                                if (view.getTranslationY() < 0) {
                                    topView = view;
                                } else if (view.getTranslationY() > 0) {
                                    if (bottomView == null) {
                                        bottomView = view;
                                    }
                                }
                            }
                            int top = 0;
                            int bottom = 0;
                            // Example: if topView ends at 200 px with translation -50 and
                            // bottomView starts at 300 px with translation 0, the rectangle covers
                            // 150 to 300.
                            if (topView != null && bottomView != null) {
                                top = topView.getBottom() + (int) topView.getTranslationY();
                                bottom = bottomView.getTop() + (int) bottomView.getTranslationY();
                            } else if (topView != null) {
                                top = topView.getBottom() + (int) topView.getTranslationY();
                                bottom = topView.getBottom();
                            } else if (bottomView != null) {
                                top = bottomView.getTop();
                                bottom = bottomView.getTop() + (int) bottomView.getTranslationY();
                            }

                            // With neither view found, top and bottom stay 0 and the rectangle has
                            // no height, so nothing visible is drawn.
                            Drawable deleteDrawable = new ColorDrawable(getResources().getColor(R.color.colorArrastrarEliminar));
                            deleteDrawable.setBounds(0, top, width, bottom);
                            deleteDrawable.draw(canvas);
                        }
                    }catch (Exception e){
                        logger.logError(logTag, "addItemDecoration-onDraw", e);
                    }
                    // Default drawing runs even if the fill above threw, and any error it raises
                    // is ignored.
                    try {
                        super.onDraw(canvas, parent, state);
                    }catch (Exception e){
                    }
                }
            });
            // The helper must be handed to the adapter before rows are bound, because each row's
            // move handle calls startDrag on it.
            androidx.recyclerview.widget.ItemTouchHelper touchHelper = new androidx.recyclerview.widget.ItemTouchHelper(swipeCallback);
            adapter.setItemTouchHelper(touchHelper);
            recycler.setAdapter(adapter);
            touchHelper.attachToRecyclerView(recycler);
        }catch (Exception e){
            logger.logError(logTag, "onCargoLista", e);
        }
    }

    /**
     * Shows and loads an adaptive banner when shouldShowAd(false) allows it, and otherwise hides
     * the container. MobileAds.initialize is called on each new request, and the ad is requested
     * without waiting for initialization to finish.
     */
    private void loadAds(){
        try{
            if(premiumChecker.shouldShowAd(false)){
                if(!adLoading) {
                    adLoading = true;
                    adContainer.setVisibility(View.VISIBLE);
                    MobileAds.initialize(this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                    AdView adView = new AdView(this);
                    adView.setAdUnitId(getString(R.string.id_admob_banner));
                    // Clears any earlier AdView so only one banner sits in the container.
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    float widthPixels = outMetrics.widthPixels;
                    float density = outMetrics.density;
                    // The adaptive size needs the width in dp: 1080 px at density 2.75 gives 392
                    // dp.
                    int adWidth = (int) (widthPixels / density);
                    adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth));
                    adView.loadAd(adRequest);
                    // Only the failure callback acts. It hides the container and clears adLoading
                    // so the next onStart can try again.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {

                        }

                        @Override
                        public void onAdClosed() {

                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            try {
                                adLoading = false;
                                adContainer.setVisibility(View.GONE);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onAdLoaded() {

                        }

                        @Override
                        public void onAdOpened() {

                        }
                    });
                }
            } else {
                // Premium users or disallowed cases get no ad space at all.
                adContainer.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            logger.logError(logTag, "onVerificarPremium", e);
        }
    }
    /**
     * FUNCIONES DE BOTONES
     */
    public void onClick(View v){
        try {
            switch (v.getId()) {
                case R.id.textViewPantOpcionesRespuestasRapidasAgregar:
                    // Empty and duplicate texts never reach here in normal use, because the text
                    // watcher keeps this button disabled for them.
                    adapter.addItem(answerInput.getText().toString());
                    // Clearing the input fires the text watcher again, and its empty-text branch
                    // disables the button.
                    answerInput.setText("");
                    break;
                case R.id.imageViewPantOpcionesRespuestasRapidasBotonVolver:
                    finish();
                    break;
                case R.id.imageViewPantOpcionesRespuestasRapidasBotonConfiguracion:
                    Intent iconf=new Intent (this, QuickReplyOptionsActivity.class);
                    // Starts QuickReplyOptionsActivity in a new task while this screen stays open
                    // underneath.
                    iconf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(iconf);
                    break;
                case R.id.imageViewPantOpcionesRespuestasRapidasBotonBorrar:
                    // isMoveMode returns the opposite of deleteMode, so passing it turns the
                    // current mode around. The button icons are then swapped so only the other
                    // mode's button is shown.
                    adapter.setDeleteMode(adapter.isMoveMode());
                    ((ImageView)findViewById(R.id.imageViewPantOpcionesRespuestasRapidasBotonBorrar)).setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.imageViewPantOpcionesRespuestasRapidasBotonMover)).setVisibility(View.VISIBLE);
                    break;
                case R.id.imageViewPantOpcionesRespuestasRapidasBotonMover:
                    adapter.setDeleteMode(adapter.isMoveMode());
                    ((ImageView)findViewById(R.id.imageViewPantOpcionesRespuestasRapidasBotonMover)).setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.imageViewPantOpcionesRespuestasRapidasBotonBorrar)).setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            logger.logError(logTag, "onClick", e);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            logger = new ErrorLogger(this.getApplicationContext());
            premiumChecker=new AppHelper(this.getApplicationContext());
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
        try {
            setContentView(R.layout.pant_opciones_respuestas_rapidas);
            addButton = findViewById(R.id.textViewPantOpcionesRespuestasRapidasAgregar);
            // Starts disabled because the input starts empty.
            addButton.setEnabled(false);
            answerInput = findViewById(R.id.editTextPantOpcionesRespuestasRapidasTextoAgregar);
            answerInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (s.toString().length() == 0) {
                            addButton.setEnabled(false);
                        } else if (adapter.items.contains(answerInput.getText().toString())) {
                            addButton.setEnabled(false);
                        } else if(!addButton.isEnabled()){
                            addButton.setEnabled(true);
                        }
                    } catch (Exception e) {
                        logger.logError(logTag, "onTextChanged", e);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // The default "" means a first run, with nothing stored, opens with an empty list.
            loadQuickReplies(settings.getString("2200", ""));
            adContainer=findViewById(R.id.frameLayoutAdViewPantRespuestasRapidas);
        }catch (Exception e){
            logger.logError(logTag, "onCreate", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            if(!saved){
                saved=true;
                String joined=""; //Convierte la lista en una sola
                for (String item : adapter.items) {
                    if (joined.equals("")) {
                        joined = item;
                    } else {
                        joined += "////WatchDroidSeparadorRR////" + item;
                    }
                }
                SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                SharedPreferences.Editor editor=settings.edit();
                editor.putString("2200", joined);
                // apply() writes asynchronously, so the save does not block teardown.
                editor.apply();
            }
        } catch (Exception e) {
            logger.logError(logTag, "onDestroy", e);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        try {
            adContainer=findViewById(R.id.frameLayoutAdViewPantRespuestasRapidas);
            loadAds();
        } catch (Exception e) {
            logger.logError(logTag, "onStart CargarAds", e);
        }
    }

    /**
     * Shows one text row per item and holds the list that is saved. It switches each row between a
     * drag handle in move mode and a delete button in delete mode, and it implements the swipe and
     * move callbacks that the touch helper calls.
     */
    private class QuickRepliesAdapter extends RecyclerView.Adapter<QuickRepliesAdapter.ItemViewHolder> implements DeleteTouchCallback.DeleteReorderListener {
        public final class ItemViewHolder extends RecyclerView.ViewHolder {
            public final TextView textView;
            public final ImageView moveButton;
            public final ImageView deleteButton;
            public ItemViewHolder(View view) {
                super(view);
                textView = view.findViewById(R.id.textViewItemRespuestaRapida);
                moveButton = view.findViewById(R.id.imageViewItemRespuestaRapidaMover);
                deleteButton = view.findViewById(R.id.imageViewItemRespuestaRapidaEliminar);
            }
        }

        /**
         * Read directly by the activity for the duplicate check and the save in onDestroy, so
         * every change to it here must be followed by the matching notify call.
         */
        public List<String> items=new ArrayList<>();
        private androidx.recyclerview.widget.ItemTouchHelper touchHelper;
        /**
         * False means move mode. This flag alone decides which control each bound row shows.
         */
        private boolean deleteMode=false;

        public boolean isMoveMode(){
            return !deleteMode;
        }

        /**
         * Copies the given list rather than keeping it.
         */
        public QuickRepliesAdapter(ArrayList<String> items) {
            try {
                this.items.addAll(items);
            } catch (Exception e) {
                logger.logError(logTag, "RecyclerListAdapter", e);
            }
        }
        /**
         * Appends at the end and notifies that exact position, so only the new row is animated in.
         */
        public void addItem(String item){
            try{
                items.add(item);
                this.notifyItemInserted(items.size() - 1);
            } catch (Exception e) {
                logger.logError(logTag, "onAgregarItem", e);
            }
        }


        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            try{
                holder.textView.setText(items.get(position));
                final String item=items.get(position);
                if(deleteMode){
                    holder.moveButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Looks up the position when the tap happens. indexOf returns the
                                // first equal entry and gives -1 if the text is already gone, and
                                // in that case nothing happens.
                                final int elementRemovedPos = items.indexOf(item);

                                if (elementRemovedPos >= 0) {

                                    items.remove(elementRemovedPos);
                                    notifyItemRemoved(elementRemovedPos);

                                    Snackbar snackbar = Snackbar
                                            .make(
                                                    (LinearLayout) findViewById(
                                                            R.id.linearLayoutPantRespuestasRapidasContenido
                                                    ),
                                                    getString(
                                                            R.string.txt_respuesta_rapida_eliminada
                                                    ),
                                                    Snackbar.LENGTH_LONG
                                            );
                                    snackbar.setAction(
                                            getString(
                                                    R.string.txt_deshacer
                                            ),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        // Undo puts the text back at the index it had when
                                                        // removed. For example, deleting "B" from [A,B,C]
                                                        // records 1, and undo rebuilds [A,B,C].
                                                        items.add(elementRemovedPos, item);
                                                        notifyItemInserted(elementRemovedPos);
                                                    } catch (Exception e) {
                                                        logger.logError(
                                                                logTag,
                                                                "onBindViewHolder-snackbar",
                                                                e
                                                        );
                                                    }
                                                }
                                            }
                                    );
                                    snackbar.setActionTextColor(Color.YELLOW);
                                    snackbar.show();
                                }
                            } catch (Exception e) {
                                logger.logError(logTag, "onBindViewHolder-onClick", e);
                            }
                        }
                    });
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.moveButton.setVisibility(View.VISIBLE);
                    // Starts the drag as soon as the handle is pressed, so the user can drag
                    // without a long-press. Returning false leaves the event unconsumed.
                    holder.moveButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            try {
                                if(motionEvent.getActionMasked()==MotionEvent.ACTION_DOWN) {
                                    touchHelper.startDrag(holder);
                                }
                            } catch (Exception e) {
                                logger.logError(logTag, "onBindViewHolder-onTouch", e);
                            }
                            return false;
                        }
                    });
                }
            } catch (Exception e) {
                logger.logError(logTag, "onBindViewHolder", e);
            }
        }
        /**
         * Rebinds every row, because each row's visible control and listener depend on the mode.
         */
        public void setDeleteMode(boolean value){
            try{
                this.deleteMode=value;
                notifyDataSetChanged();
            } catch (Exception e) {
                logger.logError(logTag, "onCambiarBotonAccion", e);
            }
        }
        @Override
        public QuickRepliesAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates without attaching, so the RecyclerView adds the row itself.
            return new QuickRepliesAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pant_opciones_respuestas_rapidas_item, parent, false));
        }

        public void setItemTouchHelper(androidx.recyclerview.widget.ItemTouchHelper helper){
            touchHelper=helper;
        }

        /**
         * Called by the swipe callback with the adapter position. It removes the row and offers an
         * undo that reinserts the same text at that same position.
         */
        @Override
        public void onItemSwiped(int position) {
            try {
                final String item = items.get(position);
                items.remove(position);
                notifyItemRemoved(position);
                Snackbar snackbar = Snackbar.make((LinearLayout)findViewById(R.id.linearLayoutPantRespuestasRapidasContenido), getString(R.string.txt_respuesta_rapida_eliminada), Snackbar.LENGTH_LONG);
                snackbar.setAction(getString(R.string.txt_deshacer), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            items.add(position, item);
                            notifyItemInserted(position);
                        } catch (Exception e) {
                            logger.logError(logTag, "onViewSwiped-onClick", e);
                        }
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            } catch (Exception e) {
                logger.logError(logTag, "onViewSwiped", e);
            }
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            try {
                // Exchanges two neighbouring entries. For example, moving from 2 to 3 in [A,B,C,D]
                // gives [A,B,D,C], matching the row moved on screen.
                Collections.swap(items, fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);
            } catch (Exception e) {
                logger.logError(logTag, "onViewMoved", e);
            }
        }

        @Override
        public void onDragFinished(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        }

        @Override
        public int getItemCount() {
            // Returns 0 instead of throwing if the list is null.
            return items == null ? 0 : items.size();
        }
    }
}
