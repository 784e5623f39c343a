/*
 * Gson maps each field from the JSON key given in its annotation. CommentModel holds one comment,
 * with its author, text, time and likes. CommentsRoot holds the whole response for an activity:
 * the activity's own likes and its list of comments.
 */
package sk.fenlevel.gcviewer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommentModel {

	@SerializedName("activityCommentPk")
	public long id;
	@SerializedName("authorDisplayName")
	public String author;
	@SerializedName("lastUpdatedDate")
	public long time;
	@SerializedName("body")
	public String text;
	@SerializedName("activityCommentLikeCount")
	public int likes;
	@SerializedName("authorSocProfilePk")
	public long profileId;
	@SerializedName("activityCommentLikeDisplayNames")
	public List<String> usersLiked;
	@SerializedName("activityCommentLikedByUser")
	public boolean likedByMe;
	@SerializedName("authorImageUrl")
	public String photo;

	/**
	 * Top-level object of a comments response. Its likes fields describe the activity, while each
	 * comment carries its own like data.
	 */
	public class CommentsRoot {
		@SerializedName("ownerDisplayName")
		public String owner;
		@SerializedName("numberOfActivityLikes")
		public int likes;
		@SerializedName("activityLikeDisplayNames")
		public List<String> usersLiked;
		@SerializedName("likedByUser")
		public boolean likedByMe;
		@SerializedName("comments")
		public List<CommentModel> comments;
	}

}
