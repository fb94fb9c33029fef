/*
 * Fixed scene layout held in static tables: thirteen camera moves and two sets of cloud positions.
 * Each camera entry pairs a start and an end CameraPosition, each with a position and a rotation,
 * plus a speed multiplier. All of these are set in double-brace initializers of anonymous
 * subclasses. The arrays are final, but their elements and those elements' fields can still be
 * assigned. Because the tables are static and shared, a change to one entry reaches every reader.
 */
package org.nortavo.livewallpapertulips.common.mountains;

import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.camera.CameraPosition;
import org.nortavo.livewallpapertulips.common.camera.CameraPositionPair;

public class SceneData
{
    /**
     * Second rotation components run from 0.276 to 6.095. The third component is 0 everywhere
     * except at the start of moves 2, 7 and 11, which use 0.15, -0.4 and 0.22 and end at 0.
     */
    public static final CameraPositionPair cameras[] = new CameraPositionPair[]
    {
        // 1-st
        new CameraPositionPair() {{
            start = new CameraPosition() {{
                position = new Point3D(-1112.6859130859375, 729.1329956054688, -239.7705535888672);
                rotation = new Point3D(-0.012000204995274544, 0.9959993362426758, 0);
            }};
            end = new CameraPosition() {{
                position = new Point3D(645.9349975585938, -18.192354202270508, -228.8282012939453);
                rotation = new Point3D(-0.04800020530819893, 0.27600017189979553, 0);
            }};
            // 1.0 is the usual multiplier; the other moves use 3.0, 0.16, 1.2 and 0.9.
            speedMultiplier = 1.0f;
        }},
        // 2-nd
        new CameraPositionPair() {{
            // The third position coordinate falls from 1566.0 at the start to 198.9 at the end, a
            // drop of about 1367.
            start = new CameraPosition() {{
                position = new Point3D(-178.7762451171875, -2807.227294921875, 1566.0164794921875);
                rotation = new Point3D(0.7199998497962952, 5.731186866760254, 0.15);
            }};
            end = new CameraPosition() {{
                position = new Point3D(2632.601318359375, 2175.90234375, 198.9224853515625);
                rotation = new Point3D(0.19800011813640594, 5.041182041168213, 0);
            }};
            // 3.0 is the largest multiplier in the table.
            speedMultiplier = 3.0f;
        }},
        // 3-rd
        new CameraPositionPair() {{
            start = new CameraPosition() {{
                position = new Point3D(834.5593872070312, -770.0967407226562, -306.2893981933594);
                rotation = new Point3D(-0.1379999965429306, 4.873180866241455, 0);
            }};
            end = new CameraPosition() {{
                position = new Point3D(674.3294677734375, -139.16824340820312, -332.8673095703125);
                rotation = new Point3D(-0.11400000751018524, 1.1220039129257202, 0);
            }};
            // 0.16 is the smallest multiplier in the table.
            speedMultiplier = 0.16f;
        }},
        // 4-th
        new CameraPositionPair() {{
            // Start and end share the same position and differ only in the second rotation
            // component, 5.7012 to 5.0118, so this move turns in place.
            start = new CameraPosition() {{
                position = new Point3D(624.666259765625, -532.7366943359375, -339.30474853515625);
                rotation = new Point3D(-0.3600001633167267, 5.7011799812316895, 0);
            }};
            end = new CameraPosition() {{
                position = new Point3D(624.666259765625, -532.7366943359375, -339.30474853515625);
                rotation = new Point3D(-0.3600001633167267, 5.011799812316895, 0);
            }};
            speedMultiplier = 1.0f;
        }},
        // 5-th
        new CameraPositionPair() {{
            start = new CameraPosition() {{
                position = new Point3D(-283.8520202636719, -2290.094970703125, -266.1039123535156);
                rotation = new Point3D(-0.04199996590614319, 0.28199970722198486, 0);
            }};
            end = new CameraPosition() {{
                position = new Point3D(1182.0682373046875, 2523.386474609375, 303.9177551269531);
                rotation = new Point3D(-0.029999978840351105, 0.31800538301467896, 0);
            }};
            speedMultiplier = 1.2f;
        }},

        // 6-th
        new CameraPositionPair() {{
            start = new CameraPosition() {{
                position = new Point3D(-721.6138916015625, 352.1138000488281, -308.95306396484375);
                rotation = new Point3D(0.053999774158000946, 0.8040063977241516, 0);
            }};
            end = new CameraPosition() {{
                // The first rotation component climbs from 0.054 to 1.368 over this move, the
                // largest change of that component in the table.
                position = new Point3D(430.62530517578125, 1523.1546630859375, 560.4711303710938);
                rotation = new Point3D(1.368000864982605, 0.8580016493797302, 0);
            }};
            speedMultiplier = 1.0f;
        }},
        // 7-th
        new CameraPositionPair() {{
            start = new CameraPosition() {{
                position = new Point3D(-233.26089477539062, 1256.260009765625, 597.6262817382812);
                rotation = new Point3D(0.5340001583099365, 1.0919983386993408, -0.4);
            }};
            end = new CameraPosition() {{
                position = new Point3D(937.0480346679688, 3349.404296875, 476.18017578125);
                rotation = new Point3D(0.5280001759529114, 2.928008556365967, 0);
            }};
            speedMultiplier = 1.0f;
        }},
        // 8-th
        new CameraPositionPair() {{
            // Both of the first two position coordinates go from positive to negative, while the
            // second rotation component falls from 2.802 to 2.340.
            start = new CameraPosition() {{
                position = new Point3D(945.0444946289062, 301.43560791015625, -122.38575744628906);
                rotation = new Point3D(-0.03599999472498894, 2.8020060062408447, 0);
            }};
            end = new CameraPosition() {{
                position = new Point3D(-981.968505859375, -945.9314575195312, 103.97706985473633);
                rotation = new Point3D(0.1860000640153885, 2.3399999141693115, 0);
            }};
            speedMultiplier = 1.0f;
        }},
        // 9-th
        new CameraPositionPair() {{
            // Rotation is identical at both ends, and the third position coordinate stays at
            // 823.77. The move spans about 2561 and 2963 along the first two coordinates, roughly
            // 3917 in that plane.
            start = new CameraPosition() {{
                position = new Point3D(-1188.12646484375, 1898.4190673828125, 823.771240234375);
                rotation = new Point3D(1.392001748085022, 0.8579999208450317, 0);
            }};
            end = new CameraPosition() {{
                position = new Point3D(1373.2762451171875, -1064.7838134765625, 823.771240234375);
                rotation = new Point3D(1.392001748085022, 0.8579999208450317, 0);
            }};
            speedMultiplier = 1.0f;
        }},
        // 10-th
        new CameraPositionPair() {{
            start = new CameraPosition() {{
                position = new Point3D(1188.5819091796875, -1524.3404541015625, -155.47640991210938);
                rotation = new Point3D(0.22199995815753937, 5.119176387786865, 0);
            }};
            end = new CameraPosition() {{
                position = new Point3D(624.7249145507812, 1558.1802978515625, 365.2804870605469);
                rotation = new Point3D(0.43800029158592224, 3.781172275543213, 0);
            }};

            speedMultiplier = 1.0f;
        }},
        // 11-th
        new CameraPositionPair() {{
            start = new CameraPosition() {{
                position = new Point3D(524.9288940429688, -637.63037109375, -294.49609375);
                rotation = new Point3D(-0.060000333935022354, 4.67284631729126, 0.22);
            }};
            end = new CameraPosition() {{
                position = new Point3D(-1235.30322265625, -2294.029052734375, -179.30984497070312);
                rotation = new Point3D(-0.024000322446227074, 6.094856262207031, 0);
            }};
            speedMultiplier = 1.0f;
        }},
        // 12-th
        new CameraPositionPair() {{
            start = new CameraPosition() {{
                position = new Point3D(741.303466796875, -2453.761962890625, 372.46221923828125);
                // The second rotation component rises by exactly 2.0, from 3.8832 to 5.8832, while
                // the first stays at 1.35.
                rotation = new Point3D(1.3500022888183594, 3.8831727504730225, 0);
            }};
            end = new CameraPosition() {{
                position = new Point3D(-2050.67431640625, 481.10614013671875, 889.6722412109375);
                rotation = new Point3D(1.3500022888183594, 5.8831727504730225, 0);
            }};
            speedMultiplier = 0.9f;
        }},
        // 13-th
        new CameraPositionPair() {{
            start = new CameraPosition() {{
                position = new Point3D(-1454.70751953125, 460.9255676269531, 35.22904968261719);
                rotation = new Point3D(-0.06599926948547363, 0.6456592679023743, 0);
            }};
            end = new CameraPosition() {{
                position = new Point3D(-11.918251037597656, 2231.544677734375, 578.3672485351562);
                rotation = new Point3D(-0.011999311856925488, 0.7236590385437012, 0);
            }};
            speedMultiplier = 1.0f;
        }}
    };

    /**
     * Six distant cloud points, all with y between -22323 and -20246. That is about the same y as
     * the night and sunset sun placements in Presets.
     */
    public static final Point3D cloudCoordinates[] = new Point3D[] {
        new Point3D(-9489f, -22323f, 3733f),
        new Point3D(-3277f, -20646f, 8186f),
        new Point3D(1122f, -20246f, 7236f),
        new Point3D(8909f, -20443f, 8187f),
        new Point3D(9276f, -20321f, 6082f),
        new Point3D(-1037f, -20900f, 6255f)
    };

    /**
     * Five nearer cloud points, each coordinate within 13000 of zero. The first three lie at
     * positive x and y, and the last two at negative x and y.
     */
    public static final Point3D closeCloudCoordinates[] = new Point3D[] {
        new Point3D(7872f, 7144f, 2800f),
        new Point3D(4034f, 9023f, 2069f),
        new Point3D(2122f, 8961f, 1472f),
        new Point3D(-11135f, -8329f, 3218f),
        new Point3D(-12732f, -3057f, 2734f)
    };
}
