/* The embedded module of the tests. */
#include <stdbool.h>

int jvn_test_add(int a, int b) {
    return a + b;
}

bool jvn_test_is_even(int value) {
    return value % 2 == 0;
}
