/*
 * Dagger component built from MoodsAppModule and MoodsNetModule that injects thirteen presenter
 * classes, one inject overload each. Dagger generates its implementation, and each call fills the
 * @Inject fields and methods of the presenter passed in from this graph's bindings. Because the
 * component is @Singleton, bindings marked @Singleton in the two modules are created once per
 * component instance, so presenters share them only when the same instance injects them.
 */
package ph.privivex.nce.moods.component;

import javax.inject.Singleton;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsAppModule;
import ph.privivex.nce.moods.module.MoodsNetModule;
import ph.privivex.nce.moods.presenter.MoodsGroupInfoPresenter;
import ph.privivex.nce.moods.presenter.MoodsGroupListPresenter;
import ph.privivex.nce.moods.presenter.MoodsNewsFeedPresenter;
import ph.privivex.nce.moods.presenter.MoodsNotificationPresenter;
import ph.privivex.nce.moods.presenter.MoodsPostPresenter;
import ph.privivex.nce.moods.presenter.MoodsPostsAdapterPresenter;
import ph.privivex.nce.moods.presenter.MoodsRemovePresenter;
import ph.privivex.nce.moods.presenter.MoodsRetryCommentPresenter;
import ph.privivex.nce.moods.presenter.MoodsUpdateCommentPresenter;
import ph.privivex.nce.moods.presenter.MoodsUserWallPresenter;
import ph.privivex.nce.moods.presenter.MoodsViewCommentsPresenter;
import ph.privivex.nce.moods.presenter.MoodsViewEmotePresenter;
import ph.privivex.nce.moods.presenter.MoodsViewPostPresenter;

/**
 * The application-wide Moods graph: the REST client every presenter uses.
 */
@Singleton
@Component(modules = {MoodsAppModule.class, MoodsNetModule.class})
public interface MoodsComponent {

    // Dagger picks the overload by the argument's static type, so an object passed here gets only
    // the members that MoodsGroupInfoPresenter and its supertypes declare, even if it is a
    // subclass.
    void inject(MoodsGroupInfoPresenter presenter);

    void inject(MoodsGroupListPresenter presenter);

    void inject(MoodsNewsFeedPresenter presenter);

    void inject(MoodsNotificationPresenter presenter);

    void inject(MoodsPostPresenter presenter);

    void inject(MoodsPostsAdapterPresenter presenter);

    void inject(MoodsRemovePresenter presenter);

    void inject(MoodsRetryCommentPresenter presenter);

    void inject(MoodsUpdateCommentPresenter presenter);

    void inject(MoodsUserWallPresenter presenter);

    void inject(MoodsViewCommentsPresenter presenter);

    void inject(MoodsViewEmotePresenter presenter);

    void inject(MoodsViewPostPresenter presenter);
}
