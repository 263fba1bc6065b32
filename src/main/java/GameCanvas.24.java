import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] lookupTable;
    private static int[] scratchValues;
    private static int[] colorTable;
    static final int[][] frameTable;
    private static int[] offsetTable;
    static int frameCount;
    private static byte menuState;
    private static boolean soundOn;
    private static int[] keyStates;
    private static boolean vibrationOn;
    private static boolean resumePending;
    private static int[] scoreTable;
    private static int[] lapTimes;
    static SceneObject[] sceneObjects;
    static int objectCount;
    static boolean renderEnabled;
    private static boolean pauseRequested;
    static int cameraTimer;
    private static int cameraBaseHeight;
    private static int cameraDistanceOffset;
    static int cameraYaw;
    private static int cameraTargetAngle;
    static int cameraAngle;
    static int targetAngle;
    static int relativeAngle;
    static int viewQuadrant;
    static int heightOffset;
    private static int bumpOffset;
    private static int cameraSegment;
    private static int cameraProgress;
    private static int cameraLateral;
    static int lateralShift;
    private static int heightShift;
    static int curveAccum;
    static int slopeAccum;
    static int snapTarget;
    static boolean trackingStart;
    static boolean trackingEnd;
    static int lockedPosition;
    private static int farLayerOffset;
    private static int nearLayerOffset;
    private static int nearLayerWidth;
    private static int farLayerDivisor;
    private static int nearLayerDivisor;
    static short[] trackSegmentCounts;
    static short[] trackSegmentOffsets;
    static byte[] segmentCurves;
    static int baseAngle;
    static byte[] segmentSlopes;
    static int cameraMode;
    private static int viewX;
    private static int viewY;
    private static int viewZ;
    static boolean sideView;
    private static long[] timeRecords;
    private static int sinTarget;
    private static int cosTarget;
    private static int cameraX;
    private static int cameraY;
    private static int followX;
    private static int followY;
    private static int orbitX;
    private static int orbitY;
    private static byte difficulty;
    static int[] tuningValues;
    static int[] bonusValues;
    private static int[] pendingData;
    private static int pendingCount;
    static Actor player;
    private static int[][] cloudPositions;
    private static int particleCursor;
    private static int[] slotType;
    private static int[] slotSegment;
    private static int[] slotOffsetX;
    private static int[] slotOffsetY;
    private static int[] slotOffsetZ;
    private static int[] slotVelocityX;
    private static int[] slotVelocityY;
    private static int[] slotVelocityZ;
    private static int[] slotLife;
    private static boolean[] slotLoopAnim;
    private static int[] slotScaleAnim;
    private static int[] slotAnimTimer;
    private static int[] slotCurve;
    private static int[] slotMarker;
    private static int[] slotFriction;
    private static int[] slotVariant;
    private static boolean[] slotScaleBorder;
    private static int[] slotScaleIndex;
    static boolean cameraLocked;
    private static long timeSum;
    private static byte averageTime;
    private static int timeSamples;
    static int frameTime;
    static final int timeScale;
    private static int angleSteps;

    static int getFrameCount() {
        return frameCount;
    }

    private static void resetCamera(Actor actor, int mode) {
        cameraTimer = 128;
        cameraBaseHeight = 480;
        heightShift = 0;
        bumpOffset = 0;
        cameraSegment = actor.segment;
        cameraProgress = actor.segmentProgress - 640;
        cameraLateral = actor.lateralOffset;
        lateralShift = 0;
        cameraYaw = 0;
        cameraTargetAngle = 0;
        curveAccum = 0;
        slopeAccum = 0;
        int segments = trackSegmentCounts[actor.track] - 1 < actor.segment ? trackSegmentCounts[actor.track] - 1 : actor.segment;
        // sum curve and slope of every segment already passed
        for (int i3 = 0; i3 < segments; i3++) {
            curveAccum += segmentCurves[trackSegmentOffsets[actor.track] + i3];
            slopeAccum += segmentSlopes[trackSegmentOffsets[actor.track] + i3];
        }
        cameraAngle = curveAccum;
        int i3 = targetAngle = 512 + actor.direction * -512 + curveAccum;
        farLayerOffset = (0 + (320 * ((i3 << 7) / farLayerDivisor & angleSteps - 1) >> 11)) % 320;
        nearLayerOffset = (nearLayerWidth * ((i3 << 7) / nearLayerDivisor & angleSteps - 1) >> 11) % nearLayerWidth;
        if (cameraProgress < 0) {
            cameraProgress += 2048;
            cameraSegment--;
        }
        snapTarget = -1;
        trackingStart = false;
        trackingEnd = false;
    }

    static void updateCamera() {
        cameraYaw = cameraAngle - curveAccum;
        cameraTargetAngle = targetAngle - curveAccum;
        if (trackingStart && player.state <= 1 && lockedPosition == -1) {
            lockedPosition = (player.segment << 11) + player.segmentProgress;
        }
        sinTarget = sin(targetAngle - baseAngle);
        cosTarget = cos(targetAngle - baseAngle);
        int lateral = player.lateralOffset + lateralShift;
        int depth = (player.segment - trackSegmentCounts[player.track] - 10 << 11) + player.segmentProgress;
        relativeAngle = normalizeAngle(cameraTargetAngle);
        if (player.mirrored && cameraMode < 0) {
            followX = -lateral - fromFixed((640 + cameraDistanceOffset) * sin(cameraYaw));
            followY = -depth + fromFixed((640 + cameraDistanceOffset) * cos(cameraYaw));
        } else {
            followX = lateral + fromFixed((640 + cameraDistanceOffset) * sin(cameraYaw));
            followY = depth - fromFixed((640 + cameraDistanceOffset) * cos(cameraYaw));
        }
        if (cameraMode >= 0) {
            if (viewQuadrant == 1) {
                orbitX = lateral + fromFixed((640 + cameraDistanceOffset) * sin(cameraTargetAngle));
                orbitY = depth - fromFixed((640 + cameraDistanceOffset) * cos(cameraTargetAngle));
            } else if (viewQuadrant == 0) {
                if (cameraLocked) {
                    orbitX = lateral - fromFixed((640 + cameraDistanceOffset) * sin(-cameraYaw));
                    orbitY = depth - fromFixed((640 + cameraDistanceOffset) * cos(-cameraYaw));
                } else {
                    orbitX = -depth + fromFixed((640 + cameraDistanceOffset) * sin(cameraTargetAngle));
                    orbitY = lateral - fromFixed((640 + cameraDistanceOffset) * cos(cameraTargetAngle));
                }
            } else if (viewQuadrant == 2) {
                if (cameraLocked) {
                    orbitX = lateral + fromFixed((640 + cameraDistanceOffset) * sin(cameraYaw));
                    orbitY = depth - fromFixed((640 + cameraDistanceOffset) * cos(cameraYaw));
                } else {
                    orbitX = depth + fromFixed((640 + cameraDistanceOffset) * sin(cameraTargetAngle));
                    orbitY = -lateral - fromFixed((640 + cameraDistanceOffset) * cos(cameraTargetAngle));
                }
            } else if (viewQuadrant == 3) {
                if (cameraLocked) {
                    orbitX = lateral - fromFixed((640 + cameraDistanceOffset) * sin(cameraTargetAngle));
                    orbitY = depth + fromFixed((640 + cameraDistanceOffset) * cos(cameraTargetAngle));
                } else {
                    orbitX = -lateral + fromFixed((640 + cameraDistanceOffset) * sin(cameraTargetAngle));
                    orbitY = -depth - fromFixed((640 + cameraDistanceOffset) * cos(cameraTargetAngle));
                }
            }
        } else if (relativeAngle >= -256 && relativeAngle < 256) {
            viewQuadrant = 1;
            orbitX = lateral + fromFixed((640 + cameraDistanceOffset) * sin(cameraTargetAngle));
            orbitY = depth - fromFixed((640 + cameraDistanceOffset) * cos(cameraTargetAngle));
        } else if (relativeAngle >= 256 && relativeAngle < 768) {
            viewQuadrant = 0;
            orbitX = -depth + fromFixed((640 + cameraDistanceOffset) * sin(cameraTargetAngle));
            orbitY = lateral - fromFixed((640 + cameraDistanceOffset) * cos(cameraTargetAngle));
        } else if (relativeAngle >= -768 && relativeAngle < -256) {
            viewQuadrant = 2;
            orbitX = depth + fromFixed((640 + cameraDistanceOffset) * sin(cameraTargetAngle));
            orbitY = -lateral - fromFixed((640 + cameraDistanceOffset) * cos(cameraTargetAngle));
        } else if (relativeAngle > -1280 && relativeAngle <= -768 || relativeAngle > 768 && relativeAngle <= 1280) {
            viewQuadrant = 3;
            orbitX = -lateral + fromFixed((640 + cameraDistanceOffset) * sin(cameraTargetAngle));
            orbitY = -depth - fromFixed((640 + cameraDistanceOffset) * cos(cameraTargetAngle));
        }
        if (cameraMode < 0) {
            sideView = viewQuadrant == 1 || viewQuadrant == 3;
        }
        if (cameraMode >= 0 && cameraLocked) {
            viewX = fromFixed(depth * sin(cameraYaw) + lateral * cos(cameraYaw));
            viewY = fromFixed(depth * cos(cameraYaw) - lateral * sin(cameraYaw)) - (640 + cameraDistanceOffset);
            viewZ = cameraBaseHeight + heightShift + heightOffset;
        } else if (player.segment < trackSegmentCounts[player.track] && cameraMode < 0) {
            if (viewQuadrant == 0) {
                viewX = fromFixed(depth * -cos(targetAngle - baseAngle)) + lateral;
                viewY = depth - (640 + cameraDistanceOffset);
            } else if (viewQuadrant == 1) {
                viewX = fromFixed(depth * sin(targetAngle - baseAngle)) + lateral;
                viewY = depth - (640 + cameraDistanceOffset);
            } else if (viewQuadrant == 2) {
                viewX = fromFixed(depth * cos(targetAngle - baseAngle)) + lateral;
                viewY = depth - (640 + cameraDistanceOffset);
            } else if (viewQuadrant == 3) {
                viewX = fromFixed(depth * -sin(targetAngle - baseAngle)) + lateral;
                viewY = depth - (640 + cameraDistanceOffset);
            }
        } else {
            viewX = fromFixed(depth * sin(cameraYaw) + lateral * cos(cameraYaw));
            viewY = fromFixed(depth * cos(cameraYaw) - lateral * sin(cameraYaw)) - (640 + cameraDistanceOffset);
        }
        if (cameraMode >= 0 && player.segment >= 0 && player.segment < trackSegmentCounts[player.track]) {
            cameraX = followX;
            cameraY = followY;
            return;
        }
        cameraX = orbitX;
        cameraY = orbitY;
    }

    static final int getQuadrant() {
        int quadrant = -1;
        if (relativeAngle > 256 && relativeAngle <= 768) {
            quadrant = 0;
        } else if (relativeAngle > -256 && relativeAngle <= 256) {
            quadrant = 1;
        } else if (relativeAngle > -768 && relativeAngle <= -256) {
            quadrant = 2;
        } else if (relativeAngle > -1280 && relativeAngle <= -768 || relativeAngle > 768 && relativeAngle <= 1280) {
            quadrant = 3;
        }
        return quadrant;
    }

    private static void accumulateFrameTime() {
        timeSum += (long) frameTime;
        // the average is only taken once enough samples are in
        if (++timeSamples > 100) {
            averageTime = (byte) (int) (timeSum / timeSamples);
        }
    }

    private static void clearParticles() {
        for (int i = 0; i < 16; i++) {
            slotLife[i] = -1;
        }
    }

    static void pushAnimatedParticle(int type, int segment, int x, int progress, int height, int velocityX,
            int velocityY, int velocityZ, int life, int scaleAnimIndex, int animTimer, int animPeriod,
            int gravity, int variant, boolean bounce) {
        new StringBuffer().append("PushAnimatedParticle scaleAnimIndex ").append(scaleAnimIndex);
        addParticle(type, segment, x, progress, height, velocityX, velocityY, velocityZ, life, scaleAnimIndex, 0,
                animPeriod, gravity, variant, bounce, true, 0);
    }

    static void pushSpark(int type, int segment, int x, int progress, int height, int velocityX, int velocityY,
            int velocityZ, int life, int scaleAnimIndex, int animTimer, int animPeriod, int gravity, int variant,
            boolean bounce, int scaleIndex) {
        addParticle(type, segment, x, progress, height, 0, 0, 17066, life, scaleAnimIndex, 0, animPeriod, 5688, 1,
                false, false, 3);
    }

    private static void addParticle(int type, int segment, int x, int progress, int height, int velocityX,
            int velocityY, int velocityZ, int life, int scaleAnimIndex, int animTimer, int animPeriod, int gravity,
            int variant, boolean bounce, boolean loop, int scaleIndex) {
        // ring buffer of 16 particle slots
        if (++particleCursor >= 16) {
            particleCursor = 0;
        }
        slotType[particleCursor] = type;
        slotSegment[particleCursor] = segment;
        slotOffsetX[particleCursor] = x;
        slotOffsetY[particleCursor] = progress;
        slotOffsetZ[particleCursor] = height;
        slotVelocityX[particleCursor] = velocityX;
        slotVelocityY[particleCursor] = velocityY;
        slotVelocityZ[particleCursor] = velocityZ;
        slotLife[particleCursor] = life;
        slotScaleAnim[particleCursor] = scaleAnimIndex;
        slotAnimTimer[particleCursor] = animTimer;
        slotCurve[particleCursor] = animPeriod;
        slotMarker[particleCursor] = -123456;
        slotFriction[particleCursor] = gravity;
        slotVariant[particleCursor] = variant;
        slotScaleBorder[particleCursor] = bounce;
        slotScaleIndex[particleCursor] = scaleIndex;
        slotLoopAnim[particleCursor] = loop;
        wrapParticle(particleCursor);
    }

    private static void updateParticles(int elapsed) {
        for (int i = 0; i < 16; i++) {
            if (slotLife[i] >= 0) {
                slotOffsetX[i] += fixedMul(slotVelocityX[i], elapsed) / (10 * timeScale / 2048);
                slotOffsetY[i] += fixedMul(slotVelocityY[i], elapsed) / (10 * timeScale / 2048);
                slotOffsetZ[i] += fixedMul(slotVelocityZ[i], elapsed) / (10 * timeScale / 2048);
                if (slotOffsetZ[i] < 0) {
                    if (slotScaleBorder[i]) {
                        slotOffsetZ[i] = 0;
                        slotVelocityZ[i] = -((slotVelocityZ[i] << 1) / 3);
                    } else {
                        slotLife[i] = 0;
                    }
                } else {
                    slotVelocityZ[i] -= fromFixed(slotFriction[i] * elapsed);
                }
                wrapParticle(i);
                slotLife[i] -= elapsed;
                if (slotScaleIndex[i] > 0 || slotLoopAnim[i]) {
                    if (slotAnimTimer[i] > slotCurve[i]) {
                        slotAnimTimer[i] -= slotCurve[i];
                    }
                    slotAnimTimer[i] += elapsed;
                }
            }
        }
    }

    // keeps the progress within one segment, moving the particle to the next or previous segment
    private static void wrapParticle(int slot) {
        while (slotOffsetY[slot] > 2048) {
            slotOffsetY[slot] -= 2048;
            slotSegment[slot]++;
        }
        while (slotOffsetY[slot] < 0) {
            slotOffsetY[slot] += 2048;
            slotSegment[slot]--;
        }
    }

    private static void randomizeClouds() {
        for (int i = 0; i < 5; i++) {
            cloudPositions[i][0] = randomRange(0, angleSteps);
            cloudPositions[i][1] = randomRange(0, 50);
        }
    }

    private static void clearPending() {
        pendingCount = 0;
        pendingData = null;
    }

    // returns the value stored right after the given key, or -1
    private static int lookupPair(int key, int[] values, int length) {
        for (int i = 1; i < length - 1; i++) {
            if (key == values[i]) {
                return values[i + 1];
            }
        }
        return -1;
    }
}
