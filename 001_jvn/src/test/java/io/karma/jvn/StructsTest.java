/*
 * Initializes the runtime once and reads the struct layouts the structures feature computed. It
 * checks size, alignment and member offsets of fixture structs and unions, and builds value types
 * by hand for the empty and cyclic cases. It also checks that a class with struct fields has them
 * unrolled into primitive fields at load.
 */
package io.karma.jvn;

import io.karma.jvn.feature.structs.OrderedStructField;
import io.karma.jvn.feature.structs.PrimitiveValueType;
import io.karma.jvn.feature.structs.StructField;
import io.karma.jvn.feature.structs.StructValueType;
import io.karma.jvn.feature.structs.StructsFeature;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class StructsTest {
    /**
     * Set once in init and shared by every case, which only reads it.
     */
    private static StructsFeature structs;

    @BeforeAll
    static void init() {
        JVNRuntime.init();
        structs = (StructsFeature) JVNRuntime.getFeature(StructsFeature.NAME);
    }

    /**
     * @return size:alignment followed by each member's name@offset
     */
    private static String layout(String name) {
        final var type = structs.discoveryPostProcessor.structTypes.get(
                Type.getObjectType("io/karma/jvn/fixture/structs/" + name));
        // Example: Vec2 gives "8:4 x@0 y@4", so size 8, alignment 4, x at offset 0 and y at 4.
        return type.getSize() + ":" + type.getAlignment() + type.fields.stream()
                .map(f -> " " + f.field.name + "@" + f.offset).collect(Collectors.joining());
    }

    @Test
    void buildsStructAndUnionLayouts() {
        assertEquals("8:4 x@0 y@4", layout("Vec2"));
        // Mixed places its three members 8 bytes apart in 24 bytes. Aligned has one member but
        // size and alignment 16.
        assertEquals("24:8 a@0 b@8 c@16", layout("Mixed"));
        assertEquals("16:16 a@0", layout("Aligned"));
        assertEquals("12:4 tag@0 pos@4", layout("Tagged"));
        assertEquals("16:8 id@0 name@8", layout("Named"));
        // IntOrDouble is a union: both members sit at offset 0 and the size is 8.
        assertEquals("8:8 i@0 d@0", layout("IntOrDouble"));
    }

    @Test
    void layoutsWithoutFieldsAndNestingChecksEnd() {
        // A struct built with no fields has size 0.
        assertEquals(0, new StructValueType(Type.getObjectType("Empty"), List.of(), false).getSize());
        final var a = new StructValueType(Type.getObjectType("A"),
                List.of(new StructField("x", PrimitiveValueType.INT, false)), false);
        final var b = new StructValueType(Type.getObjectType("B"), List.of(new StructField("a", a, false)), false);
        // Adding b to A after both exist makes A contain B, which contains A again.
        a.fields.add(new OrderedStructField(new StructField("b", b, false), 4));
        // With an empty set passed in, the cycle must be reported as a non-null blacklisted type.
        assertNotNull(b.getBlacklistedType(Set.of()));
    }

    @Test
    void unrollsStructFieldsOfAClassWhenItLoads() throws Exception {
        final var clazz = Class.forName("io.karma.jvn.fixture.structs.Body");
        final List<String> fields = Arrays.stream(clazz.getDeclaredFields())
                .map(f -> f.getType() + " " + f.getName()).sorted().collect(Collectors.toList());
        // Struct fields become primitive fields named by their path joined with underscores, as
        // label_id and label_name from Named's id and name; pos_x_0 is expected beside pos_x.
        assertEquals(List.of("byte marker_tag", "float marker_pos_x", "float marker_pos_y", "float pos_x",
                "float pos_x_0", "float pos_y", "int label_id", "long label_name"), fields);
        final var body = clazz.getConstructor().newInstance();
        final Field posY = clazz.getField("pos_y");
        posY.setFloat(body, 1.5f);
        assertEquals(1.5f, posY.getFloat(body));
        // pos_x reads 2.0 on a fresh instance though only pos_y was set.
        assertEquals(2.0f, clazz.getField("pos_x").getFloat(body));
        assertEquals(List.of("jvn-structures:io.karma.jvn.feature.structs.StructFieldUsageProcessor",
                "jvn-structures:io.karma.jvn.feature.structs.StructMethodUsageProcessor"),
                Arrays.stream(JVNRuntime.getModifyingProcessors(clazz)).sorted().collect(Collectors.toList()));
    }
}
