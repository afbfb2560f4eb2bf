import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sweeps of an 8 x 8 box over 8 x 8 tiles, in fixed point with 4 fraction bits. */
public class TileColliderTest {
	/**
	 * A 4 x 3 map with solid tiles at column 2 of row 0 and column 0 of row 2.
	 */
	private static final byte[] MAP = {
			0, 0, 1, 0,
			0, 0, 0, 0,
			1, 0, 0, 0 };

	private static TileCollider collider() {
		TileCollider collider = new TileCollider();
		collider.setMap(MAP, 4, 3, 8, 8,
				new byte[] { TileCollider.FLAG_EMPTY, TileCollider.FLAG_FLOOR });
		collider.setShift(4);
		return collider;
	}

	@Test
	public void aSolidTileStopsTheBoxFlushInEachDirection() {
		TileCollider collider = collider();
		// The solid tile at x = 16 lets only 8 of the 12 px pass.
		assertTrue(collider.sweep(0, 0, 8 << 4, 8 << 4, 12 << 4, 0));
		assertEquals(8 << 4, collider.getResultDx());
		// From x = 10 the solid tile ending at x = 8 allows 2 px of the 6.
		assertTrue(collider.sweep(10 << 4, 16 << 4, 8 << 4, 8 << 4, -6 << 4, 0));
		assertEquals(-2 << 4, collider.getResultDx());
		// The solid tile at y = 16 lets only 8 of the 12 px pass.
		assertTrue(collider.sweep(0, 0, 8 << 4, 8 << 4, 0, 12 << 4));
		assertEquals(8 << 4, collider.getResultDy());
		assertTrue(collider.isHitY());
	}

	@Test
	public void aBoxCrossingAMapEdgeMeetsTheTilesOfTheOtherEdge() {
		TileCollider collider = collider();
		// Right from the last column of the bottom row: the solid tile at column 0 stops it.
		assertTrue(collider.sweep(24 << 4, 16 << 4, 8 << 4, 8 << 4, 4 << 4, 0));
		assertEquals(0, collider.getResultDx());
		// Up from the top row: the solid tile at the bottom of column 0 stops it.
		assertTrue(collider.sweep(0, 0, 8 << 4, 8 << 4, 0, -2 << 4));
		assertEquals(0, collider.getResultDy());
		// Left from column 0 into the empty last column, and from x minus the map width.
		assertFalse(collider.sweep(0, 0, 8 << 4, 8 << 4, -8 << 4, 0));
		assertFalse(collider.sweep(-32 << 4, 16 << 4, 8 << 4, 8 << 4, 4 << 4, 0));
		// Across the right edge and down: the bottom row is tested from its column 0.
		assertTrue(collider.sweep(30 << 4, 0, 8 << 4, 8 << 4, 4 << 4, 12 << 4));
		assertEquals(8 << 4, collider.getResultDy());
	}

	@Test
	public void emptyTilesLetTheWholeMovePass() {
		TileCollider collider = collider();
		// Column 3 is empty in every row.
		assertFalse(collider.sweep(24 << 4, 0, 8 << 4, 8 << 4, 0, 12 << 4));
		assertEquals(12 << 4, collider.getResultDy());
	}
}
