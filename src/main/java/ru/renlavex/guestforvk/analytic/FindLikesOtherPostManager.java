package ru.renlavex.guestforvk.analytic;

/**
 * Поиск лайков на записях стены: тот же поиск, что и по фотографиям, но по wall.get.
 */
public class FindLikesOtherPostManager extends FindLikesOtherPhotoManager {

	public FindLikesOtherPostManager() {
		setFindType(FIND_POSTS);
	}
}
