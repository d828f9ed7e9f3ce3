package unnamed;

import java.lang.reflect.Field;

/**
 * Runs the transforms on words given as arguments, read in order on one BitsliceState: NAME=VALUE
 * sets the word NAME to VALUE as Long.decode reads it, round runs BitsliceRound and sbox runs
 * BitslicedSboxTransform on the state as it is at that point. At the end each word that is not
 * zero is printed, in the order BitsliceState declares them. A wrong argument is named on standard
 * error, with exit status 2.
 */
final class BitsliceExample {

    public static void main(String[] args) throws IllegalAccessException {
        BitsliceState state = new BitsliceState();
        for (String arg : args) {
            if (arg.equals("round")) {
                run(new BitsliceRound(state));
            } else if (arg.equals("sbox")) {
                run(new BitslicedSboxTransform(state));
            } else {
                set(state, arg);
            }
        }
        for (Field word : BitsliceState.class.getDeclaredFields()) {
            long value = word.getLong(state);
            if (value != 0) {
                System.out.printf("%s=0x%016X%n", word.getName(), value);
            }
        }
    }

    private static void run(BlockTransform transform) {
        transform.processBlock(null, null);
    }

    private static void set(BitsliceState state, String arg) {
        int equals = arg.indexOf('=');
        try {
            if (equals < 0) {
                throw new IllegalArgumentException();
            }
            Field word = BitsliceState.class.getDeclaredField(arg.substring(0, equals));
            word.setLong(state, Long.decode(arg.substring(equals + 1)));
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            System.err.println("wrong argument: " + arg);
            System.exit(2);
        }
    }
}
