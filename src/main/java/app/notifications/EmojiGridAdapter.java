/*
 * Backs a grid of emoji cells: each cell shows one string from the supplied list, and tapping a
 * cell passes that cell's text to the caller's listener. The list is stored as given, not copied,
 * so its current size and order decide the cells.
 */
package app.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lumaticsoft.wimlow.R;

import java.util.ArrayList;

public class EmojiGridAdapter extends BaseAdapter {

    /**
     * Called with the tapped cell's displayed text, which is the emoji string bound to that cell
     * in getView.
     */
    public interface EmojiSelectListener {
        void onEmojiSelected(String emoji);
    }

    private Context context;
    private ArrayList<String> emojis;
    private int columns;
    private EmojiSelectListener listener;
    private ErrorLogger logger;

    private String tag = "TecladoEmojiGridAdapter";

    public EmojiGridAdapter(Context context, ArrayList<String> emojis, int columns, EmojiSelectListener listener) {
        this.context = context;
        this.emojis = emojis;
        this.columns = columns;
        this.listener = listener;

        this.logger = new ErrorLogger(this.context);
    }

    @Override
    public int getCount() {
        return emojis.size();
    }

    @Override
    public String getItem(int position) {
        return emojis.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id stays tied to an emoji only while the list is
        // not reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            String emoji = emojis.get(position);
            // A new cell is inflated only when the grid offers no recycled view; a recycled cell
            // keeps its view tree and only gets new text and a new listener below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.teclado_emoji_item, null);
            }

            TextView emojiTextView = (TextView) convertView.findViewById(R.id.textViewTecladoEmojiItem);
            emojiTextView.setText(emoji);
            // The listener is replaced on every bind and reads the text at click time, so a reused
            // cell reports the emoji it shows now, not one it showed before.
            emojiTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView tv = (TextView) v;
                    listener.onEmojiSelected(tv.getText().toString());
                }
            });
        } catch (Exception e) {
            // Errors are logged rather than thrown, and whatever convertView holds at that point
            // is returned.
            logger.logError(tag, "getView", e);
        }

        return convertView;
    }
}
