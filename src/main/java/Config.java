public final class Config
{
	/**
	 * Both distances are single ints built by BaseCanvas.pack from three parts.
	 */
	public static final int escortDistance = BaseCanvas.pack(2, 2, 10);
	public static final int landingDistance = BaseCanvas.pack(5, 0, 10);
}
