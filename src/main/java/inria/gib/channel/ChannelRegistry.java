package inria.gib.channel;

/**
 * The words that describe a channel: its scope (from its TTL), category,
 * audience and subscription.
 */
public class ChannelRegistry {
    /** the category of the channels that carry a new release of the software */
    public static final String SoftwareUpgrade = "Software Upgrade";

    /**
     * Listed in the order scopeOf uses: Site, Region, World.
     */
    public static final String[] scope = { "Site", "Region", "World" };
    public static final String[] category = {
	"Test", "News", "Business", "Education", "Entertainment", "Science", "Sports", SoftwareUpgrade
    };
    public static final String[] audience = { "All", "Adults", "Children", "Professionals" };
    public static final String[] subscription = { "Free", "Registration", "Paid" };

    /**
     * @return the scope of a TTL: Site below 16, Region below 64, else World.
     */
    public static String scopeOf(int ttl) {
	// For example, TTL 15 gives Site, 63 gives Region and 64 gives World. A negative TTL gives
	// Site.
	return ttl < 16 ? scope[0] : ttl < 64 ? scope[1] : scope[2];
    }
}
