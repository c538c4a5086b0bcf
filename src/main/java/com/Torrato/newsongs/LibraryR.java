package com.Torrato.newsongs;

/**
 * The resource class that AspectRatioImageView reads its attributes through: it hands on R's.
 */
final class LibraryR {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
