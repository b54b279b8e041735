/*
 * Dagger component over MoodsDFSNetworkModule alone, whose inject fills the @Inject members of a
 * MoodsFileUploadServiceImpl.
 */
package ph.privivex.nce.moods.component;

import dagger.Component;

import ph.privivex.nce.moods.module.MoodsDFSNetworkModule;
import ph.privivex.nce.moods.service.MoodsFileUploadServiceImpl;

@Component(modules = MoodsDFSNetworkModule.class)
public interface MoodsFileUploadComponent {

    void inject(MoodsFileUploadServiceImpl service);
}
