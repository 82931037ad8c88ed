public final class Config
{
	/**
	 * Both limits are single ints built by BaseCanvas.pack from three parts.
	 */
	public static final int primaryLimit = BaseCanvas.pack(2, 2, 10);
	public static final int secondaryLimit = BaseCanvas.pack(5, 0, 10);
}
