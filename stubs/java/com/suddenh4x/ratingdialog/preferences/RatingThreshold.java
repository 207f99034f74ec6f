// Stand-in for the rating-dialog library's rating threshold: no registry serves the library here.
package com.suddenh4x.ratingdialog.preferences;

public enum RatingThreshold {
    ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5);

    // stars needed to count as a good rating
    public final int stars;

    RatingThreshold(int stars) {
        this.stars = stars;
    }
}
