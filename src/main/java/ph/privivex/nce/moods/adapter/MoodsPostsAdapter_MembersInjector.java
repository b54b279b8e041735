/*
 * Sets the presenter field of a MoodsPostsAdapter: create wraps a Provider of
 * MoodsPostsAdapterPresenter, and injectMembers fills the field from it.
 */
package ph.privivex.nce.moods.adapter;

import dagger.MembersInjector;

import javax.inject.Provider;

import ph.privivex.nce.moods.presenter.MoodsPostsAdapterPresenter;

public final class MoodsPostsAdapter_MembersInjector implements MembersInjector<MoodsPostsAdapter> {
  private final Provider<MoodsPostsAdapterPresenter> presenterProvider;

  private MoodsPostsAdapter_MembersInjector(
      Provider<MoodsPostsAdapterPresenter> presenterProvider) {
    // The assert only runs when assertions are enabled.
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<MoodsPostsAdapter> create(
      Provider<MoodsPostsAdapterPresenter> presenterProvider) {
    return new MoodsPostsAdapter_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(MoodsPostsAdapter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call gets a fresh value from the provider.
    instance.presenter = presenterProvider.get();
  }

  /**
   * Sets the field directly without a provider, and does not check instance for null.
   */
  public static void injectPresenter(MoodsPostsAdapter instance, MoodsPostsAdapterPresenter presenter) {
    instance.presenter = presenter;
  }
}
