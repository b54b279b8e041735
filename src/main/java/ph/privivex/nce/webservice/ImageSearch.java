/*
 * Holds one image search result, an address and a code, as NCEImageSearchWSClient builds it from
 * each item of the service's JSON array.
 */
package ph.privivex.nce.webservice;

/**
 * One image found by the image search web service.
 */
public class ImageSearch {

    private String url;
    private String code;

    public ImageSearch() {
    }

    public ImageSearch(String url, String code) {
        this.url = url;
        this.code = code;
    }

    public final String getUrl() {
        return url;
    }

    public final String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // A null field prints as the word null.
        return "ImageSearch{url='" + url + "', code='" + code + "'}";
    }
}
