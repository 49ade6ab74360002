/*
 * Feeds a ViewPager with one emoji grid per page, where the page object is the GridView itself.
 * Pages 1 to 8 come from splitting fixed space-separated strings, while page 0 rereads the saved
 * use counts from a private file each time it is built. Every grid gets its own EmojiGridAdapter,
 * and all of them share the one listener given to the constructor. Grids are added to and removed
 * from the container directly, with no fragments involved.
 */
package app.notifications;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Pages of the chat's emoji keyboard, in the order of its tab icons: 0 most used, 1 people,
 * 2 animals, 3 food, 4 sports, 5 transport, 6 objects, 7 symbols, 8 flags. Each page is a grid
 * over EmojiGridAdapter, which reports a tapped emoji to the listener.
 */
public class EmojiPagerAdapter extends PagerAdapter {

    /**
     * The same value sets both the GridView's column count and the EmojiGridAdapter's, so the two
     * always agree.
     */
    private static final int COLUMNS = 8;

    // Pages 1 to 8; page 0 is built from the use counts.
    private static final String[] PAGES = {
            "",
            "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 🙃 😉 😌 😍 🥰 😘 😗 😙 😚 😋 😛 😝 😜 🤪 🤨 🧐 🤓 😎 🤩 🥳 😏 😒 😞 😔 😟 😕 🙁 😣 😖 😫 😩 🥺 😢 😭 😤 😠 😡 🤯 😳 😱 😨 😰 😥 😓 🤗 🤔 🤭 🤫 😶 😐 😑 😬 🙄 😯 😴 🤤 😪 😵 🤐 🤢 🤮 🤧 😷 🤒 🤕 😈 👻 💀 🤖 💩 👋 🤚 ✋ 👌 ✌️ 🤞 🤟 🤘 👈 👉 👆 👇 👍 👎 ✊ 👊 👏 🙌 👐 🙏 💪 👀 👶 👦 👧 👨 👩 👴 👵",
            "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🙈 🙉 🙊 🐔 🐧 🐦 🐤 🦆 🦅 🦉 🐺 🐗 🐴 🦄 🐝 🐛 🦋 🐌 🐞 🐜 🐢 🐍 🦎 🐙 🦑 🦀 🐡 🐠 🐟 🐬 🐳 🦈 🐊 🐅 🐘 🦒 🐪 🐄 🐎 🐖 🐑 🐐 🐕 🐈 🐓 🦃 🕊️ 🐇 🐁 🌵 🎄 🌲 🌳 🌴 🌱 🌿 🍀 🍁 🍂 🌷 🌹 🌺 🌸 🌼 🌻 🌞 🌙 ⭐ 🔥 🌈 ☀️ ⛅ ☁️ 🌧️ ⛄ ❄️ 💧 🌊",
            "🍏 🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🍈 🍒 🍑 🍍 🥥 🥝 🍅 🍆 🥑 🥦 🥒 🌶️ 🌽 🥕 🥔 🥐 🍞 🥖 🧀 🥚 🍳 🥓 🥩 🍗 🍖 🌭 🍔 🍟 🍕 🥪 🌮 🌯 🥗 🍝 🍜 🍲 🍛 🍣 🍱 🍤 🍙 🍚 🍰 🎂 🍮 🍭 🍬 🍫 🍿 🍩 🍪 🥛 ☕ 🍵 🥤 🍺 🍻 🥂 🍷 🥃 🍸 🍹 🍾 🍴 🥄",
            "⚽ 🏀 🏈 ⚾ 🎾 🏐 🏉 🎱 🏓 🏸 🥅 🏒 🏑 🏏 ⛳ 🏹 🎣 🥊 🥋 ⛸️ 🎿 🏂 🏋️ 🤸 ⛹️ 🤺 🏌️ 🏇 🧘 🏄 🏊 🚣 🧗 🚴 🏆 🥇 🥈 🥉 🏅 🎖️ 🎫 🎪 🎭 🎨 🎬 🎤 🎧 🎼 🎹 🥁 🎷 🎺 🎸 🎻 🎲 🎯 🎳 🎮 🧩",
            "🚗 🚕 🚙 🚌 🚎 🏎️ 🚓 🚑 🚒 🚐 🚚 🚛 🚜 🛴 🚲 🛵 🏍️ 🚨 🚔 🚍 🚘 🚖 🚡 🚠 🚟 🚃 🚋 🚞 🚝 🚄 🚅 🚈 🚂 🚆 🚇 🚊 🚉 ✈️ 🛫 🛬 💺 🚁 🚀 🛸 ⛵ 🚤 🛳️ ⛴️ 🚢 ⚓ ⛽ 🚧 🚦 🚥 🗺️ 🗽 🗼 🏰 🏯 🎡 🎢 🎠 ⛲ 🏖️ 🏝️ 🏜️ 🌋 ⛰️ 🏔️ 🏕️ 🏠 🏡 🏢 🏥 🏦 🏨 🏪 🏫 ⛪ 🌆 🌇 🌉",
            "⌚ 📱 💻 ⌨️ 🖥️ 🖨️ 🖱️ 💽 💾 💿 📀 📷 📸 📹 🎥 📞 ☎️ 📺 📻 🎙️ ⏰ ⌛ ⏳ 📡 🔋 🔌 💡 🔦 🕯️ 💸 💵 💰 💳 💎 ⚖️ 🔧 🔨 🔩 ⚙️ 🔫 💣 🔪 🛡️ 🔮 💊 💉 🌡️ 🚽 🚿 🛁 🔑 🗝️ 🚪 🛋️ 🛏️ 🎁 🎈 🎀 🎉 🎊 ✉️ 📩 📦 📅 📌 📎 ✂️ 📝 ✏️ 🔍 🔒 🔓 📚 📖",
            "❤️ 🧡 💛 💚 💙 💜 🖤 💔 ❣️ 💕 💞 💓 💗 💖 💘 💝 ☮️ ✝️ ☪️ ☯️ ♈ ♉ ♊ ♋ ♌ ♍ ♎ ♏ ♐ ♑ ♒ ♓ ⛔ 🚫 ❌ ⭕ 💯 ❗ ❓ ‼️ ⁉️ ⚠️ ♻️ ✅ ✔️ ☑️ ➕ ➖ ➗ ✖️ 💲 ™️ ©️ ®️ 🔴 🟠 🟡 🟢 🔵 🟣 ⚫ ⚪ 🔺 🔻 🔶 🔷 ▶️ ⏸️ ⏹️ ⏺️ ⏭️ ⏮️ 🔀 🔁 🔂 ◀️ 🔼 🔽 ➡️ ⬅️ ⬆️ ⬇️ 🔄 🎵 🎶 💤 💬 💭 🕐 🆗 🆕 🆓",
            "🏁 🚩 🏳️ 🏴 🏳️‍🌈 🇦🇷 🇧🇴 🇧🇷 🇨🇦 🇨🇱 🇨🇳 🇨🇴 🇨🇷 🇨🇺 🇩🇪 🇩🇴 🇪🇨 🇪🇸 🇪🇺 🇫🇷 🇬🇧 🇬🇹 🇭🇳 🇮🇳 🇮🇹 🇯🇵 🇰🇷 🇲🇽 🇳🇮 🇵🇦 🇵🇪 🇵🇭 🇵🇷 🇵🇹 🇵🇾 🇷🇺 🇸🇻 🇺🇸 🇺🇾 🇻🇪"
    };

    private final Context context;
    private final Activity host;
    private final EmojiGridAdapter.EmojiSelectListener listener;

    public EmojiPagerAdapter(Context context, Activity host, EmojiGridAdapter.EmojiSelectListener listener) {
        this.context = context;
        this.host = host;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The empty first entry counts as a page, so there are 9 pages; index 0 never reads its
        // string, because instantiateItem builds that page from mostUsed instead.
        return PAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Only single spaces separate tokens, so an emoji made of several code points, such as a
        // flag or one with a variation selector, stays one cell. Page 0 reflects the counts as
        // they were when this page was created.
        ArrayList<String> emojis = position == 0 ? mostUsed() : new ArrayList<>(Arrays.asList(PAGES[position].split(" ")));
        // The grid is built on the activity so its cells take the screen's theme.
        GridView grid = new GridView(host);
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(new EmojiGridAdapter(host, emojis, COLUMNS, listener));
        container.addView(grid);
        // The grid itself is the key the pager keeps, which is why isViewFromObject can compare by
        // identity.
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Once page 0 is destroyed, its next instantiation reads the counts file again and picks
        // up new usage.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // The counts ChatActivity keeps in WDEmojisGuar.ppg, highest first; none yet gives an empty page.
    @SuppressWarnings("unchecked")
    private ArrayList<String> mostUsed() {
        // Starts empty so that a missing or unreadable file leaves an empty page 0 rather than an
        // error.
        Map<String, Integer> counts = new HashMap<>();
        // getFileStreamPath resolves the name inside the app's private files directory.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath("WDEmojisGuar.ppg")))) {
            // Any failure while opening, reading or casting is swallowed below, leaving counts
            // empty.
            counts = (Map<String, Integer>) in.readObject();
        } catch (Exception ignored) {
        }
        ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        // Sorts by count, highest first, so {a=3, b=7} yields b then a; the sort is stable, so
        // ties keep the HashMap's iteration order.
        Collections.sort(entries, (a, b) -> b.getValue() - a.getValue());
        ArrayList<String> emojis = new ArrayList<>();
        for (Map.Entry<String, Integer> e : entries) emojis.add(e.getKey());
        return emojis;
    }
}
