/*
 * Describes one tour page as an image reference, a bottom layout reference and two flags, and
 * carries it through a Parcel. Instances are made only through newBuilder, whose Builder writes
 * straight into the enclosing instance; build returns that same object rather than a copy.
 */
package com.garvatix.tour.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TourItem implements Parcelable{

    public static final Creator<TourItem> CREATOR = new Creator<TourItem>() {
        public TourItem createFromParcel(Parcel in) {
            return new TourItem(in);
        }

        public TourItem[] newArray(int size) {
            return new TourItem[size];
        }
    };
    private int image;
    private boolean leftButtonToApp;
    private boolean rightButtonToApp;
    private int bottomLayout;

    private TourItem() {
    }

    public int getImage() {
        return image;
    }

    public boolean isLeftButtonToApp() {
        return leftButtonToApp;
    }

    public boolean isRightButtonToApp() {
        return rightButtonToApp;
    }

    public int getBottomLayout() {
        return bottomLayout;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; the booleans travel as ints,
     * with 1 meaning true.
     */
    private TourItem(Parcel in) {
        this.image = in.readInt();
        this.leftButtonToApp = in.readInt() == 1;
        this.rightButtonToApp = in.readInt() == 1;
        this.bottomLayout = in.readInt();
    }

    public static Builder newBuilder() {
        // Each call makes a fresh item, so separate builders never share state.
        return new TourItem().new Builder();
    }

    /**
     * Keep this order in step with the Parcel constructor, or values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.image);
        dest.writeInt(this.leftButtonToApp ? 1 : 0);
        dest.writeInt(this.rightButtonToApp ? 1 : 0);
        dest.writeInt(this.bottomLayout);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public class Builder {
        public Builder image(int image){
            TourItem.this.image = image;
            return this;
        }

        public Builder leftButtonToApp(boolean leftButtonToApp) {
            TourItem.this.leftButtonToApp = leftButtonToApp;
            return this;
        }

        public Builder rightButtonToApp(boolean rightButtonToApp) {
            TourItem.this.rightButtonToApp = rightButtonToApp;
            return this;
        }

        public Builder bottomLayout(int bottomLayout) {
            TourItem.this.bottomLayout = bottomLayout;
            return this;
        }

        /**
         * Setters called on this Builder after build still change the returned item.
         */
        public TourItem build(){
            return TourItem.this;
        }
    }
}
