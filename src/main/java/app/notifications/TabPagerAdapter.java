package app.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lumaticsoft.wimlow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages of the main screen: one PackageNotificationsFragment per selected app, held in
 * mListMenuItems, and the custom view of each tab (a colour layer and a grey layer).
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;

    // Pestañas: MainScreenActivity la reemplaza al recargar y la lee
    List<AppTab> mListMenuItems = new ArrayList<>();

    /**
     * Fragment actually shown for each package. After a reload or a recreated activity the
     * FragmentManager re-attaches the fragment it already holds under the page's tag, not the
     * AppTab owner, so getItem hands out this one.
     */
    private Map<String, Fragment> mFragmentosMostrados = new HashMap<>();

    public TabPagerAdapter(FragmentManager pFragmentManager, Context pContext) {
        super(pFragmentManager);
        mContext = pContext;
    }

    public void addTab(AppTab pMenuItem) {
        mListMenuItems.add(pMenuItem);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int pPosicion) {
        AppTab mItem = mListMenuItems.get(pPosicion);
        Fragment mFragmento = mFragmentosMostrados.get(mItem.getPackageName());
        return mFragmento != null ? mFragmento : mItem.getOwner();
    }

    @Override
    public Object instantiateItem(ViewGroup pContenedor, int pPosicion) {
        Object mFragmento = super.instantiateItem(pContenedor, pPosicion);
        mFragmentosMostrados.put(mListMenuItems.get(pPosicion).getPackageName(), (Fragment) mFragmento);
        return mFragmento;
    }

    // Id estable por paquete: la etiqueta del fragment en el FragmentManager sale de aquí
    @Override
    public long getItemId(int pPosicion) {
        return mListMenuItems.get(pPosicion).getPackageName().hashCode();
    }

    // Al recargar las pestañas cada página se vuelve a pedir
    @Override
    public int getItemPosition(Object pObjeto) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mListMenuItems.size();
    }

    @Override
    public CharSequence getPageTitle(int pPosicion) {
        return mListMenuItems.get(pPosicion).getLabel();
    }

    /**
     * Builds the tab view. Every reload puts the ViewPager back on page 0, so only that tab starts
     * with the colour layer; the tab listener of MainScreenActivity switches layers afterwards.
     */
    public View getTabView(int pPosicion) {
        AppTab mItem = mListMenuItems.get(pPosicion);
        View mVista = LayoutInflater.from(mContext).inflate(R.layout.pant_principal_item_tab, null);

        // Capa en colores
        ((ImageView) mVista.findViewById(R.id.imageViewPantPrincipalItemTabColor)).setImageDrawable(mItem.getIcon());
        ((TextView) mVista.findViewById(R.id.textViewPantPrincipalItemTabColor)).setText(mItem.getLabel());
        // Capa en blanco y negro
        ((ImageView) mVista.findViewById(R.id.imageViewPantPrincipalItemTabBN)).setImageDrawable(mItem.getGrayIcon());
        ((TextView) mVista.findViewById(R.id.textViewPantPrincipalItemTabBN)).setText(mItem.getLabel());

        mVista.findViewById(R.id.coordinatorLayoutPantPrincipalItemTabColor).setVisibility(pPosicion == 0 ? View.VISIBLE : View.GONE);
        mVista.findViewById(R.id.coordinatorLayoutPantPrincipalItemTabBN).setVisibility(pPosicion == 0 ? View.GONE : View.VISIBLE);

        // Notificaciones no leídas
        int mVisibilidad = mItem.hasUnread() ? View.VISIBLE : View.GONE;
        mVista.findViewById(R.id.viewPantPrincipalItemTabConNotificacionesNoLeidasColor).setVisibility(mVisibilidad);
        mVista.findViewById(R.id.viewPantPrincipalItemTabConNotificacionesNoLeidasBN).setVisibility(mVisibilidad);

        return mVista;
    }
}
