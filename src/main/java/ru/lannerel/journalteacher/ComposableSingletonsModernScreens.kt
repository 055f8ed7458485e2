package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the screens in ModernScreens.
@Suppress("UNCHECKED_CAST", "ObjectPropertyName")
internal object `ComposableSingletons$ModernScreensKt` {
    /**
     * Every property here is built when the object is first touched, so reading any one lambda
     * builds all of them, and JVM class initialisation runs that build once even across threads.
     * The integer is the group key the runtime starts whenever this lambda is invoked. Changing it
     * changes the identity of the groups that this lambda emits. Passing false for tracked means
     * the lambda does not record the scopes that call it. That is enough here only because the
     * block wrapped by each property is never replaced after creation. The Function2 shape is
     * content with no receiver: it takes the Composer that runs it and an Int of changed-parameter
     * flags.
     */
    internal val lambda_1 = composableLambdaInstance(109494871, false, ModernScreensLambda1) as Function2<Composer, Int, Unit>
    /**
     * From here on, the number in a property name does not match the number in the block it wraps:
     * lambda_2 wraps ModernScreensLambda22. Find a lambda by its argument, not by its position in
     * this list.
     */
    internal val lambda_2 = composableLambdaInstance(1794729255, false, ModernScreensLambda22) as Function2<Composer, Int, Unit>
    /**
     * The LazyItemScope receiver makes this the content of one lazy list item. It can be passed
     * only where item content is expected, not as plain content.
     */
    internal val lambda_3 = composableLambdaInstance(-917650603, false, ModernScreensLambda33) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_4 = composableLambdaInstance(-2071027551, false, ModernScreensLambda44) as Function2<Composer, Int, Unit>
    internal val lambda_5 = composableLambdaInstance(382825269, false, ModernScreensLambda55) as Function2<Composer, Int, Unit>
    internal val lambda_6 = composableLambdaInstance(635760748, false, ModernScreensLambda66) as Function2<Composer, Int, Unit>
    /**
     * The RowScope receiver means this block fills a slot laid out as a row, and its children can
     * use row-only modifiers. It cannot stand in where a no-receiver Function2 is required, and
     * the reverse is also true.
     */
    internal val lambda_7 = composableLambdaInstance(2133831623, false, ModernScreensLambda77) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_8 = composableLambdaInstance(1660731090, false, ModernScreensLambda88) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_9 = composableLambdaInstance(1137214721, false, ModernScreensLambda99) as Function2<Composer, Int, Unit>
    /**
     * Block numbering jumps here. lambda_10 wraps ModernScreensLambda2 and lambda_11 wraps
     * ModernScreensLambda13. Blocks 3 to 12 appear only at the end of the list.
     */
    internal val lambda_10 = composableLambdaInstance(1428543225, false, ModernScreensLambda2) as Function2<Composer, Int, Unit>
    /**
     * The casts fix which call shape each property exposes to its screens. A block's own
     * parameters have to match the shape named here, or the call fails when the lambda runs rather
     * than here.
     */
    internal val lambda_11 = composableLambdaInstance(1007987798, false, ModernScreensLambda13) as Function2<Composer, Int, Unit>
    internal val lambda_12 = composableLambdaInstance(-141626754, false, ModernScreensLambda14) as Function2<Composer, Int, Unit>
    internal val lambda_13 = composableLambdaInstance(-322144357, false, ModernScreensLambda15) as Function2<Composer, Int, Unit>
    internal val lambda_14 = composableLambdaInstance(1514454631, false, ModernScreensLambda16) as Function2<Composer, Int, Unit>
    internal val lambda_15 = composableLambdaInstance(-164270012, false, ModernScreensLambda17) as Function2<Composer, Int, Unit>
    internal val lambda_16 = composableLambdaInstance(-1802164538, false, ModernScreensLambda18) as Function2<Composer, Int, Unit>
    internal val lambda_17 = composableLambdaInstance(814078115, false, ModernScreensLambda19) as Function2<Composer, Int, Unit>
    internal val lambda_18 = composableLambdaInstance(120326843, false, ModernScreensLambda20) as Function2<Composer, Int, Unit>
    /**
     * A RowScope block in the middle of plain content blocks. Keep its declared type when moving
     * or renaming it, because its callers rely on the receiver.
     */
    internal val lambda_19 = composableLambdaInstance(-975080815, false, ModernScreensLambda21) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_20 = composableLambdaInstance(30545497, false, ModernScreensLambda23) as Function2<Composer, Int, Unit>
    internal val lambda_21 = composableLambdaInstance(953338640, false, ModernScreensLambda24) as Function2<Composer, Int, Unit>
    internal val lambda_22 = composableLambdaInstance(-2132516101, false, ModernScreensLambda25) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_23 = composableLambdaInstance(1158045636, false, ModernScreensLambda26) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_24 = composableLambdaInstance(-1300258876, false, ModernScreensLambda27) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_25 = composableLambdaInstance(-1247679753, false, ModernScreensLambda28) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_26 = composableLambdaInstance(-1966769739, false, ModernScreensLambda29) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_27 = composableLambdaInstance(-1473868794, false, ModernScreensLambda30) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_28 = composableLambdaInstance(-768497631, false, ModernScreensLambda31) as Function2<Composer, Int, Unit>
    internal val lambda_29 = composableLambdaInstance(1342193728, false, ModernScreensLambda32) as Function2<Composer, Int, Unit>
    internal val lambda_30 = composableLambdaInstance(957773618, false, ModernScreensLambda34) as Function2<Composer, Int, Unit>
    internal val lambda_31 = composableLambdaInstance(-1271273829, false, ModernScreensLambda35) as Function2<Composer, Int, Unit>
    internal val lambda_32 = composableLambdaInstance(612199324, false, ModernScreensLambda36) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_33 = composableLambdaInstance(1563551140, false, ModernScreensLambda37) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_34 = composableLambdaInstance(1381109429, false, ModernScreensLambda38) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_35 = composableLambdaInstance(254112223, false, ModernScreensLambda39) as Function2<Composer, Int, Unit>
    internal val lambda_36 = composableLambdaInstance(-1696483704, false, ModernScreensLambda40) as Function2<Composer, Int, Unit>
    internal val lambda_37 = composableLambdaInstance(-660502116, false, ModernScreensLambda41) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_38 = composableLambdaInstance(-1037695361, false, ModernScreensLambda42) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_39 = composableLambdaInstance(1394003536, false, ModernScreensLambda43) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_40 = composableLambdaInstance(2087724779, false, ModernScreensLambda45) as Function2<Composer, Int, Unit>
    internal val lambda_41 = composableLambdaInstance(-521342582, false, ModernScreensLambda46) as Function2<Composer, Int, Unit>
    internal val lambda_42 = composableLambdaInstance(766848828, false, ModernScreensLambda47) as Function2<Composer, Int, Unit>
    internal val lambda_43 = composableLambdaInstance(-1439240878, false, ModernScreensLambda48) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_44 = composableLambdaInstance(1071723925, false, ModernScreensLambda49) as Function2<Composer, Int, Unit>
    internal val lambda_45 = composableLambdaInstance(-1661537448, false, ModernScreensLambda50) as Function2<Composer, Int, Unit>
    internal val lambda_46 = composableLambdaInstance(-1343954407, false, ModernScreensLambda51) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_47 = composableLambdaInstance(-1884383913, false, ModernScreensLambda52) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_48 = composableLambdaInstance(1773703473, false, ModernScreensLambda53) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_49 = composableLambdaInstance(1224253978, false, ModernScreensLambda54) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_50 = composableLambdaInstance(1483507156, false, ModernScreensLambda56) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_51 = composableLambdaInstance(-1552464464, false, ModernScreensLambda57) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_52 = composableLambdaInstance(1113181191, false, ModernScreensLambda58) as Function2<Composer, Int, Unit>
    internal val lambda_53 = composableLambdaInstance(-611661047, false, ModernScreensLambda59) as Function2<Composer, Int, Unit>
    /**
     * The second lazy-item block in this object. Like lambda_3, it is passed as item content and
     * gets the item scope from the list that invokes it.
     */
    internal val lambda_54 = composableLambdaInstance(58849682, false, ModernScreensLambda60) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_55 = composableLambdaInstance(1174678205, false, ModernScreensLambda61) as Function2<Composer, Int, Unit>
    internal val lambda_56 = composableLambdaInstance(2013518551, false, ModernScreensLambda62) as Function2<Composer, Int, Unit>
    internal val lambda_57 = composableLambdaInstance(1980922164, false, ModernScreensLambda63) as Function2<Composer, Int, Unit>
    internal val lambda_58 = composableLambdaInstance(852483871, false, ModernScreensLambda64) as Function2<Composer, Int, Unit>
    internal val lambda_59 = composableLambdaInstance(-407872964, false, ModernScreensLambda65) as Function2<Composer, Int, Unit>
    internal val lambda_60 = composableLambdaInstance(-284772840, false, ModernScreensLambda67) as Function2<Composer, Int, Unit>
    internal val lambda_61 = composableLambdaInstance(1470962074, false, ModernScreensLambda68) as Function2<Composer, Int, Unit>
    internal val lambda_62 = composableLambdaInstance(-1316360709, false, ModernScreensLambda69) as Function2<Composer, Int, Unit>
    internal val lambda_63 = composableLambdaInstance(-1892644572, false, ModernScreensLambda70) as Function2<Composer, Int, Unit>
    internal val lambda_64 = composableLambdaInstance(-150802877, false, ModernScreensLambda71) as Function2<Composer, Int, Unit>
    internal val lambda_65 = composableLambdaInstance(640428685, false, ModernScreensLambda72) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_66 = composableLambdaInstance(1494486812, false, ModernScreensLambda73) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_67 = composableLambdaInstance(-1030178617, false, ModernScreensLambda74) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_68 = composableLambdaInstance(611329968, false, ModernScreensLambda75) as Function2<Composer, Int, Unit>
    internal val lambda_69 = composableLambdaInstance(177623053, false, ModernScreensLambda76) as Function2<Composer, Int, Unit>
    internal val lambda_70 = composableLambdaInstance(-1270118439, false, ModernScreensLambda78) as Function2<Composer, Int, Unit>
    internal val lambda_71 = composableLambdaInstance(-1450636042, false, ModernScreensLambda79) as Function2<Composer, Int, Unit>
    internal val lambda_72 = composableLambdaInstance(770095767, false, ModernScreensLambda80) as Function2<Composer, Int, Unit>
    internal val lambda_73 = composableLambdaInstance(589578164, false, ModernScreensLambda81) as Function2<Composer, Int, Unit>
    internal val lambda_74 = composableLambdaInstance(383254952, false, ModernScreensLambda82) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_75 = composableLambdaInstance(-204878015, false, ModernScreensLambda83) as Function2<Composer, Int, Unit>
    internal val lambda_76 = composableLambdaInstance(-1516495317, false, ModernScreensLambda84) as Function2<Composer, Int, Unit>
    internal val lambda_77 = composableLambdaInstance(-1855426910, false, ModernScreensLambda85) as Function2<Composer, Int, Unit>
    internal val lambda_78 = composableLambdaInstance(1839525505, false, ModernScreensLambda86) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_79 = composableLambdaInstance(-352704951, false, ModernScreensLambda87) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_80 = composableLambdaInstance(-1547085072, false, ModernScreensLambda89) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_81 = composableLambdaInstance(785616272, false, ModernScreensLambda90) as Function2<Composer, Int, Unit>
    internal val lambda_82 = composableLambdaInstance(71175432, false, ModernScreensLambda91) as Function2<Composer, Int, Unit>
    internal val lambda_83 = composableLambdaInstance(291014577, false, ModernScreensLambda92) as Function2<Composer, Int, Unit>
    internal val lambda_84 = composableLambdaInstance(-973460579, false, ModernScreensLambda93) as Function2<Composer, Int, Unit>
    internal val lambda_85 = composableLambdaInstance(488486662, false, ModernScreensLambda94) as Function2<Composer, Int, Unit>
    internal val lambda_86 = composableLambdaInstance(1407514631, false, ModernScreensLambda95) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_87 = composableLambdaInstance(-968571014, false, ModernScreensLambda96) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_88 = composableLambdaInstance(-1363156552, false, ModernScreensLambda97) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_89 = composableLambdaInstance(1447285401, false, ModernScreensLambda98) as Function2<Composer, Int, Unit>
    /**
     * The last numbered block, ModernScreensLambda100 and up, sits just before the blocks with the
     * lowest numbers, which follow below.
     */
    internal val lambda_90 = composableLambdaInstance(1962007874, false, ModernScreensLambda100) as Function2<Composer, Int, Unit>
    internal val lambda_91 = composableLambdaInstance(-1619761503, false, ModernScreensLambda101) as Function2<Composer, Int, Unit>
    internal val lambda_92 = composableLambdaInstance(264584067, false, ModernScreensLambda102) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_93 = composableLambdaInstance(-899951462, false, ModernScreensLambda103) as Function2<Composer, Int, Unit>
    internal val lambda_94 = composableLambdaInstance(-385228989, false, ModernScreensLambda104) as Function2<Composer, Int, Unit>
    internal val lambda_95 = composableLambdaInstance(-1532489150, false, ModernScreensLambda105) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_96 = composableLambdaInstance(701578546, false, ModernScreensLambda106) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_97 = composableLambdaInstance(-1110519959, false, ModernScreensLambda107) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_98 = composableLambdaInstance(-1936419530, false, ModernScreensLambda108) as Function2<Composer, Int, Unit>
    internal val lambda_99 = composableLambdaInstance(-1421697057, false, ModernScreensLambda109) as Function2<Composer, Int, Unit>
    /**
     * ModernScreensLambda3 through ModernScreensLambda12 are wrapped from here to the end, not
     * next to ModernScreensLambda2. Adding a new lambda after this point does not shift any
     * existing property.
     */
    internal val lambda_100 = composableLambdaInstance(1175846432, false, ModernScreensLambda3) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_101 = composableLambdaInstance(1450582268, false, ModernScreensLambda4) as Function2<Composer, Int, Unit>
    internal val lambda_102 = composableLambdaInstance(-1497163115, false, ModernScreensLambda5) as Function2<Composer, Int, Unit>
    internal val lambda_103 = composableLambdaInstance(795492852, false, ModernScreensLambda6) as Function2<Composer, Int, Unit>
    internal val lambda_104 = composableLambdaInstance(-50592689, false, ModernScreensLambda7) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_105 = composableLambdaInstance(-684065327, false, ModernScreensLambda8) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_106 = composableLambdaInstance(1241935434, false, ModernScreensLambda9) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_107 = composableLambdaInstance(-2094428054, false, ModernScreensLambda10) as Function2<Composer, Int, Unit>
    internal val lambda_108 = composableLambdaInstance(1589011297, false, ModernScreensLambda11) as Function2<Composer, Int, Unit>
    /**
     * The last property. Keys and blocks elsewhere in the object do not depend on its position, so
     * new entries can follow it.
     */
    internal val lambda_109 = composableLambdaInstance(-115211840, false, ModernScreensLambda12) as Function3<RowScope, Composer, Int, Unit>
}
