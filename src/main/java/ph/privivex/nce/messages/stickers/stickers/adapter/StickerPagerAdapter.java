/*
 * Supplies sticker pages to a ViewPager from a list of page entries, each holding an icon
 * resource, a subtitle, a fragment and an order value. getItem returns the fragment stored in the
 * entry, so pages use fragments built beforehand rather than ones made here. addPageItem appends
 * an entry and notifies the pager. setPrimaryItem records the page currently shown in
 * currentFragment.
 */
package ph.privivex.nce.messages.stickers.stickers.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class StickerPagerAdapter extends FragmentStatePagerAdapter {
  public static class StickerPageItemEntity {
    public int icon;
    public String subTitle;
    public Fragment fragment;

    public int order = 0;

    public StickerPageItemEntity(int icon, String subTitle, Fragment fragment, int order) {
      this.icon = icon;
      this.order = order;
      this.subTitle = subTitle;
      this.fragment = fragment;
    }

    @Override
    public String toString() {
      return "StickerPageItemEntity{" +
        "subTitle='" + subTitle + '\'' +
        ", fragment=" + fragment +
        ", icon=" + icon +
        '}';
    }
  }

  /**
   * Updated whenever the pager sets its primary item, so it refers to the page on screen; it is
   * null until the first such call.
   */
  public Fragment currentFragment;

  public StickerPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  public List<StickerPageItemEntity> pageItems = new ArrayList<>();

  @Nullable
  @Override
  public CharSequence getPageTitle(int position) {
    // No titles are supplied, so a tab strip that reads page titles from this adapter gets none.
    return null;
  }

  @Override
  public int getItemPosition(@NonNull Object object) {
    // Delegates unchanged; the base class returns POSITION_UNCHANGED, so existing pages are not
    // recreated on notifyDataSetChanged.
    return super.getItemPosition(object);
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    if (this.currentFragment != object) {
      this.currentFragment = (Fragment) object;
    }
    super.setPrimaryItem(container, position, object);
  }

  @Override
  public Fragment getItem(int position) {
    return getPageItem(position).fragment;
  }

  @Override
  public int getCount() {
    return pageItems.size();
  }

  /**
   * Throws IndexOutOfBoundsException for positions outside pageItems.
   */
  public final StickerPageItemEntity getPageItem(int position) {
    return pageItems.get(position);
  }

  public final void addPageItem(StickerPageItemEntity stickerPageItemEntity) {
    pageItems.add(stickerPageItemEntity);
    // Notifying lets the pager pick up the new count, while existing pages are kept because
    // getItemPosition reports them unchanged.
    notifyDataSetChanged();
  }
}
