// Stand-in of the ad service's ContainerView: a_2 names a custom ad layout and its views' ids.
package net.appcloudbox.ads.base;

public class ContainerView {
    public static class a_2 {
        public final int layoutId;
        public int titleId, actionId, iconId, contentId, choiceId;

        public a_2(int layoutId) {
            this.layoutId = layoutId;
        }

        public a_2 a(int id) {
            titleId = id;
            return this;
        }

        public a_2 b(int id) {
            actionId = id;
            return this;
        }

        public a_2 c(int id) {
            choiceId = id;
            return this;
        }

        public a_2 d(int id) {
            iconId = id;
            return this;
        }

        public a_2 f(int id) {
            contentId = id;
            return this;
        }
    }
}
