package unnamed;

/**
 * Each ordinal is its R=1, W=2, X=4 bit mask, e.g. RX is 5.
 */
public enum Access {
	$$$,  // 0
	R,    // R--
	W,    // -W-
	RW,   // RW-
	X,    // --X
	RX,   // R-X
	WX,   // -WX
	RWX   // RWX
}
