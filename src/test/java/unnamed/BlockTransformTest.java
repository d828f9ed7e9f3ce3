/*
 * Tests both transforms given by transforms() on BitsliceState objects whose words come from
 * seeded Random generators, so every run sees the same values. The helpers randomState, copy and
 * words reach each declared field of BitsliceState by reflection, so a word added there is covered
 * with no change here. Two tests check named words after one call. The parameterized tests check
 * that bit lanes stay apart, that the byte arrays play no part, that a transform acts on the
 * object it was given, and that a null state fails at processBlock rather than at construction.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Stream;
import org.junit.jupiter.api.Named;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class BlockTransformTest {

    /**
     * Reflection returns declared fields in no set order, but every helper walks this same array,
     * so lists built by words() line up word by word.
     */
    private static final Field[] WORDS = BitsliceState.class.getDeclaredFields();

    static Stream<Named<Function<BitsliceState, BlockTransform>>> transforms() {
        return Stream.of(
                Named.of("BitsliceRound", BitsliceRound::new),
                Named.of("BitslicedSboxTransform", BitslicedSboxTransform::new));
    }

    @Test
    void roundLeavesWhatItsLastLinesState() throws Exception {
        BitsliceState state = randomState(1);
        BlockTransform round = new BitsliceRound(state);
        round.processBlock(null, null);
        // The right-hand sides are read after processBlock, so these pass only if acc, n and D
        // keep their final values once ad and an are set.
        assertEquals(state.acc & ~state.n, state.ad);
        assertEquals(state.D & state.acc, state.an);
    }

    @Test
    void sboxLeavesWhatItsLastLinesState() throws Exception {
        BitsliceState state = randomState(2);
        BlockTransform sbox = new BitslicedSboxTransform(state);
        sbox.processBlock(null, null);
        assertEquals(state.w179 & ~state.w23, state.w125);
        assertEquals(state.w1 ^ (state.w23 & ~state.w179), state.w175);
    }

    @ParameterizedTest
    @MethodSource("transforms")
    void eachBitPositionIsComputedOnItsOwn(Function<BitsliceState, BlockTransform> transform)
            throws Exception {
        // If bit 5 of mask is 1, lane 5 of every word in mixed comes from first, otherwise from
        // second; after the three calls mixed must still match lane by lane, which fails if any
        // step moves a bit between positions.
        long mask = new Random(3).nextLong();
        BitsliceState first = randomState(4);
        BitsliceState second = randomState(5);
        BitsliceState mixed = new BitsliceState();
        for (Field word : WORDS) {
            word.setLong(mixed, word.getLong(first) & mask | word.getLong(second) & ~mask);
        }
        transform.apply(first).processBlock(null, null);
        transform.apply(second).processBlock(null, null);
        transform.apply(mixed).processBlock(null, null);
        for (Field word : WORDS) {
            assertEquals(word.getLong(first) & mask | word.getLong(second) & ~mask,
                    word.getLong(mixed), word.getName());
        }
    }

    @ParameterizedTest
    @MethodSource("transforms")
    void byteArraysAreNeitherReadNorWritten(Function<BitsliceState, BlockTransform> transform)
            throws Exception {
        byte[] in = {1, 2, 3, 4};
        byte[] out = {5, 6, 7};
        BitsliceState withArrays = randomState(6);
        // Seed 6 gives both states the same starting words, so any difference in the words after
        // the calls could only come from the arrays.
        BitsliceState withNulls = randomState(6);
        transform.apply(withArrays).processBlock(in, out);
        transform.apply(withNulls).processBlock(null, null);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, in);
        assertArrayEquals(new byte[] {5, 6, 7}, out);
        assertEquals(words(withNulls), words(withArrays));
    }

    @ParameterizedTest
    @MethodSource("transforms")
    void eachCallMovesTheCallersStateOn(Function<BitsliceState, BlockTransform> transform)
            throws Exception {
        BitsliceState state = new BitsliceState();
        BlockTransform held = transform.apply(state);
        // Written after the transform was made: it must work on this same object.
        copy(randomState(7), state);
        held.processBlock(null, null);
        BitsliceState afterOne = new BitsliceState();
        copy(state, afterOne);
        held.processBlock(null, null);
        // The held transform's second call must change the state, and a fresh transform on the
        // copy must give the same words, so the result depends only on the words present at call
        // time.
        assertNotEquals(words(afterOne), words(state));
        transform.apply(afterOne).processBlock(null, null);
        assertEquals(words(afterOne), words(state));
    }

    @ParameterizedTest
    @MethodSource("transforms")
    void aNullStateFailsOnProcessBlock(Function<BitsliceState, BlockTransform> transform) {
        // apply(null) runs outside assertThrows, so constructing with a null state must not throw.
        BlockTransform held = transform.apply(null);
        assertThrows(NullPointerException.class, () -> held.processBlock(null, null));
    }

    private static BitsliceState randomState(long seed) throws ReflectiveOperationException {
        Random random = new Random(seed);
        BitsliceState state = new BitsliceState();
        for (Field word : WORDS) {
            word.setLong(state, random.nextLong());
        }
        return state;
    }

    private static void copy(BitsliceState from, BitsliceState to)
            throws ReflectiveOperationException {
        for (Field word : WORDS) {
            word.setLong(to, word.getLong(from));
        }
    }

    /**
     * Values are collected in WORDS order, which lets assertEquals compare two states word by
     * word.
     */
    private static List<Long> words(BitsliceState state) throws ReflectiveOperationException {
        List<Long> values = new ArrayList<>();
        for (Field word : WORDS) {
            values.add(word.getLong(state));
        }
        return values;
    }
}
