// Stand-in for the unserved rich.link library: what a link preview found at an address (title, description, addresses, images).
package rich.link;

import java.util.ArrayList;
import java.util.List;

public class SourceContent {

    public String title = "";
    public String description = "";
    public String url = "";
    public String finalUrl = "";
    public String cannonicalUrl = "";
    public List<String> images = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public String getCannonicalUrl() {
        return cannonicalUrl;
    }

    public List<String> getImages() {
        return images;
    }
}
