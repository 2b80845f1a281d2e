package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

// Read-only accessors for the cached composable lambda singletons.
internal val `lambda$_1654224726`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1654224726
/**
 * Each accessor has a getter and no initializer, so it keeps no field of its own. Every read goes
 * to the matching underscore property, and callers see whatever that property holds at that
 * moment. Entries are sorted by name as text, not by numeric value. That is why `_172299478` comes
 * after `_1722464746` further down.
 */
internal val `lambda$_1657192882`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1657192882
internal val `lambda$_1663215078`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1663215078
/**
 * A Function2<Composer, Int, Unit> takes no receiver, so it fits any plain composable content
 * slot. A Function3 with a RowScope receiver, like the entries above, fits only a slot that
 * supplies a RowScope. Passing one where the other is expected does not compile at the call site.
 */
internal val `lambda$_1687722942`: Function2<Composer, Int, Unit> get() = _lambda_1687722942
internal val `lambda$_1693732207`: Function2<Composer, Int, Unit> get() = _lambda_1693732207
internal val `lambda$_1696704580`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1696704580
internal val `lambda$_1697358597`: Function2<Composer, Int, Unit> get() = _lambda_1697358597
internal val `lambda$_1711107104`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1711107104
internal val `lambda$_1717950263`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1717950263
internal val `lambda$_1722464746`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1722464746
internal val `lambda$_172299478`: Function2<Composer, Int, Unit> get() = _lambda_172299478
internal val `lambda$_1737651234`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1737651234
internal val `lambda$_1744407703`: Function2<Composer, Int, Unit> get() = _lambda_1744407703
internal val `lambda$_1764062171`: Function2<Composer, Int, Unit> get() = _lambda_1764062171
internal val `lambda$_176541010`: Function2<Composer, Int, Unit> get() = _lambda_176541010
internal val `lambda$_1769797678`: Function2<Composer, Int, Unit> get() = _lambda_1769797678
internal val `lambda$_1775104327`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1775104327
internal val `lambda$_1780163482`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1780163482
internal val `lambda$_1780759824`: Function2<Composer, Int, Unit> get() = _lambda_1780759824
internal val `lambda$_1799730849`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1799730849
internal val `lambda$_18028197`: Function2<Composer, Int, Unit> get() = _lambda_18028197
internal val `lambda$_1809074257`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1809074257
internal val `lambda$_1826682710`: Function2<Composer, Int, Unit> get() = _lambda_1826682710
internal val `lambda$_1848815650`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1848815650
internal val `lambda$_187530002`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_187530002
internal val `lambda$_189347069`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_189347069
internal val `lambda$_1897324754`: Function2<Composer, Int, Unit> get() = _lambda_1897324754
internal val `lambda$_190183085`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_190183085
internal val `lambda$_194424763`: Function2<Composer, Int, Unit> get() = _lambda_194424763
internal val `lambda$_1957169689`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1957169689
internal val `lambda$_1962683502`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_1962683502
internal val `lambda$_1965106744`: Function2<Composer, Int, Unit> get() = _lambda_1965106744
internal val `lambda$_1972189664`: Function2<Composer, Int, Unit> get() = _lambda_1972189664
internal val `lambda$_1979720991`: Function2<Composer, Int, Unit> get() = _lambda_1979720991
internal val `lambda$_203269121`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_203269121
internal val `lambda$_2035163132`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_2035163132
internal val `lambda$_2060250355`: Function2<Composer, Int, Unit> get() = _lambda_2060250355
internal val `lambda$_2066504305`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_2066504305
internal val `lambda$_2068079471`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_2068079471
internal val `lambda$_2094724145`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_2094724145
internal val `lambda$_2112204413`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_2112204413
internal val `lambda$_215931616`: Function2<Composer, Int, Unit> get() = _lambda_215931616
internal val `lambda$_261980844`: Function2<Composer, Int, Unit> get() = _lambda_261980844
internal val `lambda$_267687326`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_267687326
internal val `lambda$_269708260`: Function2<Composer, Int, Unit> get() = _lambda_269708260
internal val `lambda$_284165385`: Function2<Composer, Int, Unit> get() = _lambda_284165385
/**
 * The LazyItemScope receiver means this lambda can only be handed to a slot that supplies a
 * LazyItemScope. It cannot stand in for a RowScope or receiver-less slot even though its Composer
 * and Int parameters match. The declared type must stay assignable from the backing property's
 * type, so changing that property's receiver breaks this line.
 */
internal val `lambda$_301624923`: Function3<LazyItemScope, Composer, Int, Unit> get() = _lambda_301624923
internal val `lambda$_302798390`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_302798390
internal val `lambda$_337081977`: Function3<LazyItemScope, Composer, Int, Unit> get() = _lambda_337081977
internal val `lambda$_345989802`: Function2<Composer, Int, Unit> get() = _lambda_345989802
internal val `lambda$_355210785`: Function2<Composer, Int, Unit> get() = _lambda_355210785
internal val `lambda$_362938553`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_362938553
internal val `lambda$_364569551`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_364569551
internal val `lambda$_36718441`: Function2<Composer, Int, Unit> get() = _lambda_36718441
internal val `lambda$_37753876`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_37753876
internal val `lambda$_383224388`: Function2<Composer, Int, Unit> get() = _lambda_383224388
internal val `lambda$_394858732`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_394858732
internal val `lambda$_408484141`: Function2<Composer, Int, Unit> get() = _lambda_408484141
internal val `lambda$_423216837`: Function2<Composer, Int, Unit> get() = _lambda_423216837
internal val `lambda$_430021781`: Function2<Composer, Int, Unit> get() = _lambda_430021781
internal val `lambda$_436542590`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_436542590
internal val `lambda$_442267569`: Function2<Composer, Int, Unit> get() = _lambda_442267569
internal val `lambda$_451329996`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_451329996
internal val `lambda$_460337138`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_460337138
internal val `lambda$_461076431`: Function2<Composer, Int, Unit> get() = _lambda_461076431
internal val `lambda$_471527968`: Function2<Composer, Int, Unit> get() = _lambda_471527968
internal val `lambda$_480288316`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_480288316
internal val `lambda$_482271465`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_482271465
internal val `lambda$_519975245`: Function2<Composer, Int, Unit> get() = _lambda_519975245
internal val `lambda$_526413754`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_526413754
internal val `lambda$_543996954`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_543996954
internal val `lambda$_549771681`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_549771681
internal val `lambda$_590621343`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_590621343
internal val `lambda$_594535732`: Function2<Composer, Int, Unit> get() = _lambda_594535732
internal val `lambda$_598298586`: Function2<Composer, Int, Unit> get() = _lambda_598298586
internal val `lambda$_602840382`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_602840382
internal val `lambda$_603145883`: Function2<Composer, Int, Unit> get() = _lambda_603145883
internal val `lambda$_607602059`: Function3<LazyItemScope, Composer, Int, Unit> get() = _lambda_607602059
internal val `lambda$_624564899`: Function2<Composer, Int, Unit> get() = _lambda_624564899
internal val `lambda$_639204163`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_639204163
internal val `lambda$_64683526`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_64683526
internal val `lambda$_652428890`: Function2<Composer, Int, Unit> get() = _lambda_652428890
internal val `lambda$_674872147`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_674872147
internal val `lambda$_685278317`: Function2<Composer, Int, Unit> get() = _lambda_685278317
internal val `lambda$_690227715`: Function2<Composer, Int, Unit> get() = _lambda_690227715
internal val `lambda$_691015224`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_691015224
internal val `lambda$_721758100`: Function2<Composer, Int, Unit> get() = _lambda_721758100
internal val `lambda$_725270714`: Function3<LazyItemScope, Composer, Int, Unit> get() = _lambda_725270714
internal val `lambda$_726174283`: Function2<Composer, Int, Unit> get() = _lambda_726174283
internal val `lambda$_731564554`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_731564554
internal val `lambda$_731776420`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_731776420
internal val `lambda$_732310908`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_732310908
internal val `lambda$_732324444`: Function3<LazyItemScope, Composer, Int, Unit> get() = _lambda_732324444
internal val `lambda$_738671009`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_738671009
internal val `lambda$_745852872`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_745852872
internal val `lambda$_74773026`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_74773026
internal val `lambda$_799686283`: Function2<Composer, Int, Unit> get() = _lambda_799686283
internal val `lambda$_80211847`: Function2<Composer, Int, Unit> get() = _lambda_80211847
internal val `lambda$_804594199`: Function2<Composer, Int, Unit> get() = _lambda_804594199
internal val `lambda$_811243429`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_811243429
internal val `lambda$_83262452`: Function2<Composer, Int, Unit> get() = _lambda_83262452
internal val `lambda$_859586093`: Function3<LazyItemScope, Composer, Int, Unit> get() = _lambda_859586093
internal val `lambda$_8658909`: Function2<Composer, Int, Unit> get() = _lambda_8658909
internal val `lambda$_875498813`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_875498813
internal val `lambda$_882385604`: Function3<LazyItemScope, Composer, Int, Unit> get() = _lambda_882385604
internal val `lambda$_891297463`: Function2<Composer, Int, Unit> get() = _lambda_891297463
internal val `lambda$_902255262`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_902255262
internal val `lambda$_90878942`: Function2<Composer, Int, Unit> get() = _lambda_90878942
internal val `lambda$_928815180`: Function2<Composer, Int, Unit> get() = _lambda_928815180
internal val `lambda$_944049436`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_944049436
internal val `lambda$_954667051`: Function3<LazyItemScope, Composer, Int, Unit> get() = _lambda_954667051
internal val `lambda$_957359169`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_957359169
internal val `lambda$_959843038`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_959843038
internal val `lambda$_962984210`: Function2<Composer, Int, Unit> get() = _lambda_962984210
internal val `lambda$_985872535`: Function3<RowScope, Composer, Int, Unit> get() = _lambda_985872535
internal val `lambda$_992166561`: Function2<Composer, Int, Unit> get() = _lambda_992166561
/**
 * From here on the names have no underscore after the dollar sign. They are separate declarations
 * from any underscore name with the same digits. Callers reach each one only through its exact
 * backtick-quoted name, and `internal` keeps it visible only inside this module. Renaming even one
 * character breaks every reference in the module.
 */
internal val `lambda$1007338836`: Function2<Composer, Int, Unit> get() = _lambda1007338836
internal val `lambda$1008572798`: Function2<Composer, Int, Unit> get() = _lambda1008572798
internal val `lambda$1009624129`: Function2<Composer, Int, Unit> get() = _lambda1009624129
internal val `lambda$1042146182`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1042146182
internal val `lambda$1046198496`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1046198496
internal val `lambda$1052966769`: Function2<Composer, Int, Unit> get() = _lambda1052966769
internal val `lambda$1068550300`: Function2<Composer, Int, Unit> get() = _lambda1068550300
internal val `lambda$1069758306`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1069758306
internal val `lambda$1070550689`: Function2<Composer, Int, Unit> get() = _lambda1070550689
internal val `lambda$1072741800`: Function2<Composer, Int, Unit> get() = _lambda1072741800
internal val `lambda$107784337`: Function2<Composer, Int, Unit> get() = _lambda107784337
internal val `lambda$108403080`: Function2<Composer, Int, Unit> get() = _lambda108403080
internal val `lambda$1087443147`: Function2<Composer, Int, Unit> get() = _lambda1087443147
internal val `lambda$1097724773`: Function2<Composer, Int, Unit> get() = _lambda1097724773
internal val `lambda$1099514267`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1099514267
internal val `lambda$1103083613`: Function2<Composer, Int, Unit> get() = _lambda1103083613
internal val `lambda$1107442275`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1107442275
internal val `lambda$1121301416`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1121301416
internal val `lambda$112382520`: Function3<RowScope, Composer, Int, Unit> get() = _lambda112382520
internal val `lambda$1124042367`: Function2<Composer, Int, Unit> get() = _lambda1124042367
internal val `lambda$1139910292`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1139910292
internal val `lambda$1140418152`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1140418152
internal val `lambda$1143087260`: Function2<Composer, Int, Unit> get() = _lambda1143087260
internal val `lambda$1149975418`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1149975418
internal val `lambda$1153159038`: Function2<Composer, Int, Unit> get() = _lambda1153159038
internal val `lambda$1169486422`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1169486422
internal val `lambda$1170090885`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1170090885
internal val `lambda$1175715217`: Function2<Composer, Int, Unit> get() = _lambda1175715217
internal val `lambda$1186138247`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1186138247
internal val `lambda$1195241230`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1195241230
internal val `lambda$1207542570`: Function2<Composer, Int, Unit> get() = _lambda1207542570
internal val `lambda$1224258184`: Function2<Composer, Int, Unit> get() = _lambda1224258184
internal val `lambda$1235464628`: Function2<Composer, Int, Unit> get() = _lambda1235464628
internal val `lambda$1278974876`: Function3<LazyItemScope, Composer, Int, Unit> get() = _lambda1278974876
internal val `lambda$1297210601`: Function2<Composer, Int, Unit> get() = _lambda1297210601
internal val `lambda$1302621043`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1302621043
internal val `lambda$1302959266`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1302959266
internal val `lambda$1310150702`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1310150702
internal val `lambda$1338761788`: Function2<Composer, Int, Unit> get() = _lambda1338761788
internal val `lambda$1344065957`: Function2<Composer, Int, Unit> get() = _lambda1344065957
internal val `lambda$1346351670`: Function2<Composer, Int, Unit> get() = _lambda1346351670
internal val `lambda$1371938017`: Function2<Composer, Int, Unit> get() = _lambda1371938017
internal val `lambda$1422137997`: Function2<Composer, Int, Unit> get() = _lambda1422137997
internal val `lambda$1425939042`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1425939042
internal val `lambda$1444419870`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1444419870
internal val `lambda$1451680383`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1451680383
internal val `lambda$1467174537`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1467174537
internal val `lambda$1482362716`: Function2<Composer, Int, Unit> get() = _lambda1482362716
internal val `lambda$1483319927`: Function2<Composer, Int, Unit> get() = _lambda1483319927
internal val `lambda$1485296072`: Function2<Composer, Int, Unit> get() = _lambda1485296072
internal val `lambda$1501107545`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1501107545
internal val `lambda$1503905136`: Function3<RowScope, Composer, Int, Unit> get() = _lambda1503905136
