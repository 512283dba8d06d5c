/*
 * Common read access to a photo's name, Flickr id and comment, plus get and set for its translated
 * comment.
 */
package valnovex.phototracker.model;

public interface BasePhoto {
  String getName();
  String getFlickrPhotoid();
  String getComment();

  Translation getCommentTranslated();
  void setCommentTranslated(Translation value);
}
