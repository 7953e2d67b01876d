package de.caldetix.lokin.managers;

import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.models.timeline.Comment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manager for all comments to single messages in lounge or zugloid
 */
public class CommentsManager {

	private static CommentsManager sInstance;

	/**
	 * Dictionary of all threads. Uses parent message id as key, returns list of comments.
	 * 
	 * Note: use ConcurrentHashMap because updates come from background thread
	 */
	protected ConcurrentHashMap<String, CopyOnWriteArrayList<Comment>> mComments = new ConcurrentHashMap<String, CopyOnWriteArrayList<Comment>>();

	/**
	 * Dictionary of all registered listeners for comments changes.
	 * Holds one listener per parent message id.
	 */
	protected HashMap<String, ICommentsChanged> mCommentsListener = new HashMap<>();

	/**
	 * Singeleton method
	 * 
	 * @return CommentsManager Instance
	 */
	public static CommentsManager getInstance() {
		if (sInstance == null) {
			sInstance = new CommentsManager();
		}
		return sInstance;
	}

	/**
	 * Returns thread to a specific parent message
	 * 
	 * @param parentMessage message Id to get the comments for
	 * @return The thread for the given message Id. Return null if no comment was added for it yet.
	 */
	public CopyOnWriteArrayList<Comment> getCommentThread(
			String parentMessage) {
		return mComments.get(parentMessage);
	}

	/**
	 * Adds a new comment to associated thread.
	 * Returns false if a comment with the same message id is already in the thread.
	 * Threads will be created with first comment added.
	 * 
	 * @param comment new received comment
	 * @return True, if comment was added
	 */
	@SuppressWarnings("unchecked")
	public boolean putCommetToThread(Comment comment) {
		LogHelper.d("Comment Data", "putCommetToThread: " + comment.getParentMessage());

		boolean valid = false;
		String parentMessageId = comment.getParentMessage();
		
		CopyOnWriteArrayList<Comment> oldComments = mComments.get(parentMessageId);
		if (oldComments == null) {
			oldComments = new CopyOnWriteArrayList<Comment>();
			mComments.put(parentMessageId, oldComments);
		}

		// look if comment is already in thread
		CopyOnWriteArrayList<Comment> comments = oldComments;
		Comment searchComment = null;
		for (Comment s: (Iterable<Comment>) comments) {
			if (s.getMessageId().equals(comment.getMessageId())) {
				searchComment = s;
				break;
			}
		}

		// add only if comment was not found
		if (searchComment == null) {
			comments.add(comment);
			valid = true;
            try {
                ICommentsChanged listener = getCommentsListener(parentMessageId);
                listener.onCommentsChanged();
            } catch (NullPointerException ex) {
                LogHelper.e("CommentsManager", "Error: ", ex);
            }
		}
		
		return valid;
	}

	/**
	 * Removes the first comment with the given id found in the threads.
	 * 
	 * @param commentId Id of reported comment
	 * @return True, if a comment was removed
	 */
	public boolean removeComment(String commentId) {
		Iterator<String> iterator = mComments.keySet().iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			List<Comment> list = mComments.get(key);
			for (Comment comment : list) {
				if (comment.getMessageId().equals(commentId)){
					list.remove(comment);
					ICommentsChanged listener = getCommentsListener(key);
					if (listener != null) {
						listener.onCommentsChanged();
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds a view to listener for comment changes for a specific parent id
	 * @param parentMessageId message which comments should changed
	 * @param listener object implementing ICommentsChanged interface
    */
	public void registerCommentsListener(String parentMessageId, ICommentsChanged listener) {
		synchronized (mCommentsListener) {
			mCommentsListener.put(parentMessageId, listener);
		}
	}

	public void unregisterCommentsListener(String parentMessageId) {
		synchronized (mCommentsListener) {
			mCommentsListener.remove(parentMessageId);
		}
	}

	private ICommentsChanged getCommentsListener(String parentMessageId) {
		synchronized (mCommentsListener) {
			return mCommentsListener.get(parentMessageId);
		}
	}

	/**
	 * Listener interface for comments
	 * 
	 * Used to inform views about comments added or removed.
	 */
	public interface ICommentsChanged {
		public void onCommentsChanged();
	}

}
