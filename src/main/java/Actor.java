/*
 * Keeps each race car's place on the road network as a travel-order segment/position pair and
 * converts it to road order with flipPos and sync. A frame of update runs think, which is
 * runStateTimer, then aim to pick a target speed, then drive to ease speed and steer towards the
 * lane. move then advances the car, passes checkpoints and crosses junctions through pickExit, and
 * updateSegment derives the rank key and draw depth. The static helpers walk the shared placedCars
 * registry, and focus, which handleInput sets, is read by the AI and by the distance code. place
 * must come before any movement: it registers the car and builds checkpointDistances.
 */
import javax.microedition.lcdui.Graphics;

// A car of the race (player, opponent, traffic, bonus item): road position, driving, AI, checkpoints, drawing.
// Units: position 2048 per segment (1 = 1 cm), speed m/s << 12, time step dt in 1/4096 s, angles 2048 per turn.
// segment/segmentPos count from the road end the car entered (travel order), column/trackOffset in road order;
// lateral is across the road in road order (negative = lane 0 side); segments -10..-1 and L..L+9 lie in the junctions.
final class Actor {
    static Actor focus;                  // the car driven by the keys (set by handleInput)
    static Actor[] placedCars;           // every placed car; cleared when the level is unloaded
    static Sprite bodySprite, markerSprite, shadowSprite, icons, footerSprite;
    static boolean blinkEnabled, collisionPending, drawEnabled = true, movementLocked;
    static int activeCarCount, bumpCount, overtakeTicks, totalCrashes;
    /**
     * Focus rank of the previous frame, compared in finishFrame; resetShared sets it to 0, so the
     * first frame after a reset only counts up.
     */
    private static int lastRank;

    int track, segment, segmentPos, column, trackOffset, lateral, direction, node, lane, lap;
    boolean reversed;
    int speed, targetSpeed, maxSpeed, lateralSpeed, heading, throttle, steer;
    boolean locked, braking, active, passive, visible, highlighted, crashed, jumping, sliding;
    boolean aggressive, special, pursued, pursuer, laneChoicePending;
    short[] stats;
    int[] gearSpeeds, gearTimes, statUpgradeLevels = new int[3], statUpgradeCosts = new int[3];
    boolean[] statUpgradeMaxed = new boolean[3];
    int topSpeed, cruiseSpeed, boostSpeed, reverseSpeed, x, z, angle, kind, slot, typeIndex;
    int power, handling, gaugeMax, upgradedPower, upgradedHandling, skinIndex, skin, character, baseCharacter;
    int state, stateTimer, startDelay, crashTimer, spinTimer, damage, airTime, boostTime;
    int height, baseHeight, targetHeight, fuel = 100, speedBand, tilt, drawnCenterX, drawnBottomY, nudgeX;
    boolean inFirstHalfOfSegment;
    int checkpointIndex, distance, phase, rank, rankKey, goalIndex, racerId, startPosition;
    int[] checkpointDistances, route, routePath;
    int routeIndex, nextLane = -1, aiLevel, skillLevel, reactionTime, followMode, behavior;
    int screenX, screenY, scale, screenBaseY, depth, drawDepth, mapX, mapY;
    int posX, posY, floor, velX, velY;

    /**
     * kind also seeds slot; slot 0 is the car whose checkpoints set GameCanvas.targetRoad in
     * expect and passCheckpoint.
     */
    Actor(int kind) {
        this.kind = slot = kind;
    }

    // ---- road geometry -------------------------------------------------------------------------

    private static int len(int road) {
        // Road length in segments, so in-road positions run from 0 to len << 11, with ten extra
        // junction segments past each end.
        return GameCanvas.tileHeights[road];
    }

    private int pos() {
        // Example: segment 3, segmentPos 100 gives 3*2048+100 = 6244.
        return (segment << 11) + segmentPos;
    }

    // travel order <-> road order (the same formula both ways)
    private int flipPos(int p) {
        // Mirrors a position against the road length: with length 5 (10240), 2048 becomes 8192,
        // and junction positions mirror too (-2048 becomes 12288); applying it twice gives p back.
        return reversed ? (len(track) << 11) - p : p;
    }

    private void setPos(int p) {
        // Arithmetic shift and mask keep negative junction positions consistent: -1 gives segment
        // -1, segmentPos 2047.
        segment = p >> 11;
        segmentPos = p & 2047;
    }

    private void sync() {
        int a = flipPos(pos());
        column = a >> 11;
        trackOffset = a & 2047;
        // The junction ahead: a car driving against road order meets dirsA (the road-order start
        // junction), otherwise altTileMap; 255 means no junction.
        node = (reversed ? GameCanvas.dirsA[track] : GameCanvas.altTileMap[track]) & 0xFF;
    }

    private static int laneLateral(int l) {
        // Lane 0 sits at firstLaneOffset and each further lane one laneWidth further across.
        return GameCanvas.firstLaneOffset + l * GameCanvas.laneWidth;
    }

    // road edge at the current column, narrowed by the closed-lane bits of the segment
    private int edge(boolean right) {
        // Columns outside 0..len-1 (junction segments) have no closed lanes; bits 2-3 count closed
        // lanes on the negative side and bits 4-5 on the positive side, so bits 0x10 moves the
        // right edge in by one laneWidth.
        int bits = column >= 0 && column < len(track) ? GameCanvas.tileShades[GameCanvas.tileOffsets[track] + column] : 0;
        int hw = GameCanvas.halfRoadWidth;
        return right ? hw - (bits >> 4 & 3) * GameCanvas.laneWidth : -hw + (bits >> 2 & 3) * GameCanvas.laneWidth;
    }

    // exit of junction j leading into road (either end), -1 if none
    static int directionBetween(int j, int road) {
        // edgeTypes entries are 255 for no exit, above 128 for 254 minus the road (entering at its
        // far end), otherwise the road itself; the first matching direction 0..3 wins.
        j &= 0xFF;
        if (j == 255) return -1;
        for (int d = 0; d < 4; d++) {
            int v = GameCanvas.edgeTypes[j][d];
            if (v != 255 && (v > 128 ? 254 - v : v) == road) return d;
        }
        return -1;
    }

    static int getDirection(int j, int road) {
        return directionBetween(j, road);
    }

    static int relativeDir(int j, int road) {
        return directionBetween(j, road);
    }

    // true if junction j enters road from its far end
    static boolean isLinked(int j, int road) {
        j &= 0xFF;
        if (j == 255) return false;
        for (int d = 0; d < 4; d++) if (GameCanvas.edgeTypes[j][d] == 254 - road) return true;
        return false;
    }

    static boolean isOpposite(int a, int b) {
        // Directions are 0..3 with the opposite two steps round: 1 and 3 match, 1 and 2 do not.
        return ((a + 2) & 3) == (b & 3);
    }

    // ---- placing ------------------------------------------------------------------------------

    // column/offset in road order; directions 0,3 (W,S) drive against the road order
    void place(int track, int column, int offset, int lane, int direction) {
        this.track = track;
        this.direction = direction;
        this.lane = lane;
        reversed = direction == 0 || direction == 3;
        lateral = laneLateral(lane);
        // The given spot is in road order, so it is mirrored into travel order before being
        // stored.
        setPos(flipPos((column << 11) + offset));
        sync();
        active = true;
        register();
        // One slot more than the checkpoint count, so the fill loops in expect and passCheckpoint
        // and the last checkpointIndex stay in range; with no checkpoints two slots are made.
        int n = stage() != null ? stage().length : 0;
        checkpointDistances = new int[n > 0 ? n + 1 : 2];
        checkpointIndex = distance = 0;
        lap = phase = 1;
        // expect indexes stage()[checkpointIndex], so it only runs when the stage has checkpoints.
        if (n > 0) expect();
        updateSegment();
    }

    void spawnAt(int track, int column, int offset, int lane, int direction) {
        place(track, column, offset, lane, direction);
    }

    // lane the AI keeps from here (both callers pass the spot just given to place)
    void setTarget(int track, int column, int lane, int offset) {
        this.lane = lane;
        nextLane = -1;
    }

    void moveTo(int track, int column, int lane, int offset) {
        setTarget(track, column, lane, offset);
    }

    void snapToTrack() {
        // Refreshes column first so the edges are those of the current segment.
        sync();
        int lo = edge(false), hi = edge(true);
        lateral = lateral < lo ? lo : lateral > hi ? hi : lateral;
        heading = lateralSpeed = 0;
        sync();
    }

    // turn around on the spot
    void flipDirection() {
        // Keeps the same road-order spot: with length 5, travel position 2048 stays road position
        // 2048 and becomes travel position 8192 after the flip; heading is negated because it is
        // measured in travel direction.
        int a = flipPos(pos());
        reversed = !reversed;
        direction = (direction + 2) & 3;
        setPos(flipPos(a));
        heading = -heading;
        sync();
    }

    void resetMotion() {
        speed = lateralSpeed = heading = throttle = steer = crashTimer = spinTimer = 0;
        crashed = laneChoicePending = false;
        nextLane = -1;
        targetSpeed = cruiseSpeed;
        stateTimer = startDelay * 410;    // start delay in 1/10 s
        // State 2 with a running timer makes move return early, so the car waits out its start
        // delay.
        state = stateTimer > 0 ? 2 : 0;
    }

    void respawn(int x, int y, int floor, int vx, int vy, int dir, int facing, int speed) {
        posX = x;
        posY = y;
        this.floor = floor;
        velX = vx;
        velY = vy;
        // x, y and floor are handed to place as its track, column and lane arguments.
        place(x, y, 0, floor, dir);
        if (isOpposite(dir, facing)) flipDirection();
        lateralSpeed = vx;
        this.speed = targetSpeed = speed;
    }

    void setDelay(int ms) {
        state = 2;
        // Milliseconds to 1/4096 s: 500 ms gives 2048.
        stateTimer = (ms << 12) / 1000;
    }

    void setMotion(int target, int speed) {
        targetSpeed = target;
        this.speed = speed;
    }

    void steerBy(int delta, int limit) {
        lateral += delta;
        lateral = lateral < -limit ? -limit : lateral > limit ? limit : lateral;
    }

    // car table row: also derives the shop ratings from the stats
    void setEntry(int index) {
        typeIndex = index;
        // Integer division first: stats[0] 250 gives power 2 << 12 and upgradedPower 2; gaugeMax
        // takes boostSpeed as it is at this call.
        power = (stats[0] / 100) << 12;
        handling = stats[2];
        upgradedPower = power >> 12;
        upgradedHandling = handling;
        gaugeMax = boostSpeed;
    }

    // applies the bought upgrade level GameCanvas.recordData[car] (each row holds that level's whole gain): row = {.., .., price, power, grip %, accel %, handling %, top speed %}
    void applyUpgrade(int car) {
        int lvl = GameCanvas.recordData[car];
        if (lvl <= 0) return;
        // Level 0 means nothing bought; level lvl reads row lvl-1.
        int[] row = GameCanvas.levelParts[car][lvl - 1];
        upgradedPower += row[3];
        // Percent gains: handling 80 with row[6] 10 becomes 88; each call scales the current
        // values again and adds to upgradedPower and the costs.
        upgradedHandling = upgradedHandling * (100 + row[6]) / 100;
        topSpeed = topSpeed * (100 + row[7]) / 100;
        boostSpeed = boostSpeed * (100 + row[7]) / 100;
        for (int i = 0; i < 3; i++) {
            statUpgradeLevels[i] = lvl;
            // The level price is split evenly over the three stats; a stat counts as maxed once
            // the level reaches the number of rows.
            statUpgradeCosts[i] += row[2] / 3;
            statUpgradeMaxed[i] = lvl >= GameCanvas.levelParts[car].length;
        }
    }

    // time through all gears in 1/100 s, shortened by bonus %
    int accelTime(int bonus) {
        int t = 0;
        // Index 0 is skipped because gear k spans gearSpeeds[k-1]..gearSpeeds[k].
        for (int k = 1; gearTimes != null && k < gearTimes.length; k++) t += gearTimes[k];
        // Sum in 1/4096 s to 1/100 s, then shortened: 800 with bonus 25 gives 800*100/125 = 640;
        // the result is at least 1.
        t = (t * 100 >> 12) * 100 / (100 + bonus);
        return t > 0 ? t : 1;
    }

    void release() {
        stats = null;
        gearSpeeds = gearTimes = checkpointDistances = route = routePath = statUpgradeLevels = statUpgradeCosts = null;
        statUpgradeMaxed = null;
        active = false;
        // Only the registry slot is cleared; the freed slot is reused by the next register.
        for (int i = 0; placedCars != null && i < placedCars.length; i++) if (placedCars[i] == this) placedCars[i] = null;
    }

    private void register() {
        // Starts at 16 slots and doubles when full; a car already registered returns early, so it
        // never takes two slots.
        if (placedCars == null) placedCars = new Actor[16];
        int free = -1;
        for (int i = 0; i < placedCars.length; i++) {
            if (placedCars[i] == this) return;
            if (placedCars[i] == null && free < 0) free = i;
        }
        if (free < 0) {
            Actor[] a = new Actor[placedCars.length * 2];
            System.arraycopy(placedCars, 0, a, 0, placedCars.length);
            free = placedCars.length;
            placedCars = a;
        }
        placedCars[free] = this;
    }

    // ---- driving ------------------------------------------------------------------------------

    private int accel() {
        // Picks the first gear whose top speed is above the current speed, else the last gear;
        // acceleration is that gear's speed gain over its time, e.g. 0 to 20 m/s (81920) in 4 s
        // (16384) gives 20480, 5 m/s^2 in << 12 units.
        int n = gearSpeeds == null ? 0 : gearSpeeds.length - 1;
        for (int k = 1; k <= n; k++) {
            if (speed < gearSpeeds[k] || k == n) {
                int t = gearTimes != null && k < gearTimes.length ? gearTimes[k] : 0;
                if (t > 0) return (int) (((long) (gearSpeeds[k] - gearSpeeds[k - 1]) << 12) / t);
                break;
            }
        }
        return 4 << 12;     // 4 m/s^2 without gear data
    }

    // speed towards t: gears when speeding up, 10 m/s^2 braking, 3 m/s^2 rolling
    private void approach(int t, int dt, boolean brake) {
        if (speed < t) {
            // Speed is m/s << 12 and dt is 1/4096 s, so a m/s^2 adds a*dt per step; negative speed
            // moving towards zero brakes at 10 m/s^2.
            speed += speed < 0 ? 10 * dt : (int) ((long) accel() * dt >> 12);
            if (speed > t) speed = t;
        } else if (speed > t) {
            // Speeding up in reverse uses a quarter of the gear acceleration (>> 14 instead of >>
            // 12); neither branch overshoots t.
            speed -= speed > 0 ? (brake ? 10 : 3) * dt : (int) ((long) accel() * dt >> 14);
            if (speed < t) speed = t;
        }
    }

    void handleInput(int dt) {
        focus = this;
        runStateTimer(dt);
        throttle = steer = 0;
        if (!locked) {
            if (GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(5)) throttle = 1;
            else if (GameCanvas.isKeyDown(2)) throttle = -1;
            if (GameCanvas.isKeyDown(3)) steer = 1;
            else if (GameCanvas.isKeyDown(4)) steer = 2;
        }
        // Brake only while still rolling forward; once stopped, the same key selects reverse speed
        // below.
        braking = throttle < 0 && speed > 0;
        // Only states 0 and 1 are driven by the keys; higher states are left to runStateTimer.
        if (state <= 1) state = braking ? 1 : 0;
        targetSpeed = crashTimer > 0 ? 0 : throttle > 0 ? (boostTime > 0 ? boostSpeed : topSpeed)
                : throttle < 0 && speed <= 0 ? -Math.abs(reverseSpeed) : 0;
        approach(targetSpeed, dt, braking);
        // Heading eases towards -96, 0 or 96 by 768 per second: dt 137 gives a step of 25.
        int want = steer == 1 ? -96 : steer == 2 ? 96 : 0, step = 768 * dt >> 12;
        heading = heading < want - step ? heading + step : heading > want + step ? heading - step : want;
        int v = Math.abs(speed) * 100 >> 12;
        // v is cm/s; at 20 m/s (v 2000) and heading 96 this gives 2000*96*201 >> 16 = 588 cm/s
        // sideways, negated because lateral is in road order.
        lateralSpeed = (reversed ? -1 : 1) * (v * heading * 201 >> 16);
        tilt = steer == 1 ? -1 : steer == 2 ? 1 : 0;
    }

    // an AI car's frame in the race after it moved and steered (updateRace): its state timer runs, then its target speed
    void updateAi() {
        runStateTimer(GameCanvas.frameTime);
        aim();
    }

    private void aim() {
        if (!active || behavior != 0) return;
        // Base target: top speed for skill above 2, else cruise plus aiLevel tenths of the gap;
        // cruise 20 and top 30 with aiLevel 5 give 25.
        int t = skillLevel > 2 ? topSpeed : cruiseSpeed;
        t += (topSpeed - cruiseSpeed) * aiLevel / 10;
        Actor f = focus;
        if (f != null && f != this && f.active) {
            // Positive d means the focus car is ahead.
            int d = distanceTo(f);
            if (pursuer || aggressive || followMode == 1) {
                if (d > 0) t = boostSpeed;
                // Rounds the focus car's lateral to the nearest lane: offset -300, width 200 and
                // lateral 90 give (90+300+100)/200 = lane 2.
                if (f.track == track && d < 8192 && d > -8192) lane = (f.lateral - GameCanvas.firstLaneOffset + (GameCanvas.laneWidth >> 1)) / GameCanvas.laneWidth;
            } else if (pursued) {
                t = topSpeed;
            } else if (d > 16384) {
                t = topSpeed;
            } else if (d < -16384) {
                t = cruiseSpeed * 3 / 4;
            }
        }
        // Later rules override earlier ones: speed cap, halved when bumped or crashed, half cruise
        // once finished, zero while waiting to start.
        if (maxSpeed > 0 && t > maxSpeed) t = maxSpeed;
        if (state == Config.bumpedState && stateTimer > 0 || crashTimer > 0) t >>= 1;
        if (phase >= 3) t = cruiseSpeed >> 1;
        if (state == 2 && stateTimer > 0) t = 0;
        // A lane chosen elsewhere is taken once here and cleared.
        if (nextLane >= 0) {
            lane = nextLane;
            nextLane = -1;
        }
        targetSpeed = t;
    }

    void drive(int dt) {
        braking = targetSpeed < speed;
        approach(targetSpeed, dt, braking);
        // Lateral speed cap: one lane width per reactionTime hundredths of a second (default 50,
        // two widths per second).
        int rate = GameCanvas.laneWidth * 100 / (reactionTime > 0 ? reactionTime : 50);
        // Lateral speed is four times the gap per second, so a 100 cm gap gives 400 cm/s before
        // the cap.
        int d = (laneLateral(lane) - lateral) * 4;
        lateralSpeed = d < -rate ? -rate : d > rate ? rate : d;
        heading = (reversed ? -lateralSpeed : lateralSpeed) >> 4;
        tilt = heading > 8 ? 1 : heading < -8 ? -1 : 0;
    }

    // position: segments, road edges, checkpoints, junctions
    void move(int dt) {
        if (movementLocked || state == 2 && stateTimer > 0) return;
        // speed*dt*100 >> 24 removes both 12-bit scales and turns metres into cm: 20 m/s (81920)
        // over dt 137 moves about 66 units.
        int l = len(track), r0 = pos(), d = (int) ((long) speed * dt * 100 >> 24), r = r0 + d;
        // Race distance also counts reversing, and ranking and checkpoint targets compare against
        // it.
        distance += d;
        lateral += (int) ((long) lateralSpeed * dt >> 12);
        // Edges come from the column of the previous sync, before this step's move.
        int lo = edge(false), hi = edge(true), m = GameCanvas.laneWidth >> 1, cap = cruiseSpeed >> 1;
        sliding = lateral < lo || lateral > hi;
        if (sliding) {
            // Off the road the car may stray at most half a lane beyond the edge and its speed is
            // capped at half cruise either way.
            lateral = lateral < lo - m ? lo - m : lateral > hi + m ? hi + m : lateral;
            speed = speed > cap ? cap : speed < -cap ? -cap : speed;
        }
        // Checks the checkpoint between the old and new travel positions before the position is
        // stored.
        passCheckpoint(r0, r);
        // The car has passed the road end and all ten junction segments beyond it.
        if (r >= (l + 10) << 11) {
            int dir = node == 255 ? -1 : pickExit(node);
            if (dir < 0) {
                // No exit: the car stops at the last unit and turns round.
                setPos(((l + 10) << 11) - 1);
                flipDirection();
                speed = 0;
            } else {
                int v = GameCanvas.edgeTypes[node][dir];
                boolean rev = v > 128;
                // A road entered in the other orientation mirrors road order, so lateral flips to
                // keep the same side.
                if (rev != reversed) lateral = -lateral;
                track = rev ? 254 - v : v;
                reversed = rev;
                direction = dir;
                if (routePath != null && routeIndex + 1 < routePath.length && routePath[routeIndex + 1] == track) routeIndex++;
                // Overshoot is carried into the new road starting ten segments before it: length 5
                // limit 30720 and r 30800 give 80-20480 = -20400.
                setPos(r - ((l + 10) << 11) - (10 << 11));
            }
        } else if (r < -10 << 11) {
            // Backing out through the start junction stops the car at its first unit.
            setPos(-10 << 11);
            speed = 0;
        } else {
            setPos(r);
        }
        sync();
    }

    void advance(int dt) {
        move(dt);
    }

    private int pickExit(int j) {
        int[] e = GameCanvas.edgeTypes[j];
        // Left and right are relative to the current heading direction.
        int left = (direction + 3) & 3, right = (direction + 1) & 3;
        if (this == focus && !locked) {
            int p = steer == 1 ? left : steer == 2 ? right : direction;
            // If the steered exit does not exist the player falls through to the defaults below.
            if (e[p] != 255) return p;
        } else {
            // AI wants the next road of its path, else the focus car's road when following or
            // chasing; the way back (opposite direction) is never chosen.
            int want = routePath != null && routeIndex + 1 < routePath.length ? routePath[routeIndex + 1]
                    : focus != null && focus != this && (followMode == 1 || pursuer || route != null && route.length > 0 && route[0] == 5) ? focus.track : -1;
            for (int d = 0; d < 4; d++) {
                if (d != ((direction + 2) & 3) && e[d] != 255 && (e[d] > 128 ? 254 - e[d] : e[d]) == want) return d;
            }
            // With no straight exit and both sides open, the side is chosen at random.
            if (e[direction] == 255 && e[left] != 255 && e[right] != 255) return GameCanvas.randomRange(0, 2) == 0 ? left : right;
        }
        // Defaults in order: straight on, right, left, -1 for none.
        if (e[direction] != 255) return direction;
        if (e[right] != 255) return right;
        return e[left] != 255 ? left : -1;
    }

    // ---- race progress ------------------------------------------------------------------------

    private static int[] stage() {
        return GameCanvas.checkpointRoads == null ? null : GameCanvas.checkpointRoads[GameCanvas.stageIndex];
    }

    private void passCheckpoint(int r0, int r) {
        int[] roads = stage();
        // Only the next checkpoint counts, only on its own road, and only before the finish.
        if (roads == null || phase >= 3 || checkpointIndex >= roads.length || roads[checkpointIndex] != track) return;
        // The checkpoint lies mid-column (+1024), mirrored into travel order.
        int c = flipPos((GameCanvas.checkpointColumns[GameCanvas.stageIndex][checkpointIndex] << 11) + 1024);
        // Counts only a forward crossing: old position before it, new position at or past it.
        if (r0 >= c || r < c) return;
        int n = roads.length;
        checkpointDistances[checkpointIndex] = distance;
        // Later checkpoints get placeholder targets one segment apart until expect sets the next
        // one.
        for (int i = checkpointIndex + 1; i < checkpointDistances.length; i++) checkpointDistances[i] = checkpointDistances[i - 1] + 2048;
        if (++checkpointIndex >= n) {
            if (lap < GameCanvas.stageLapCounts[GameCanvas.stageIndex]) {
                lap++;
                checkpointIndex = 0;
            } else {
                phase = 3;
            }
        }
        if (phase < 3) {
            // Phase 2 marks that the final checkpoint of the last lap is next.
            if (lap >= GameCanvas.stageLapCounts[GameCanvas.stageIndex] && checkpointIndex == n - 1) phase = 2;
            expect();
        } else if (slot == 0) {
            GameCanvas.targetRoad = -1;
        }
    }

    // expected race distance at the next checkpoint (shortest junction path), later ones 1 segment apart
    private void expect() {
        int k = checkpointIndex, road = stage()[k], col = GameCanvas.checkpointColumns[GameCanvas.stageIndex][k];
        int d = flipPos((col << 11) + 1024) - pos();
        if (road >= GameCanvas.tileHeights.length) d = 0;    // 255: no goal road
        else if (road != track || d <= 0) {
            int best = 0;
            for (int end = 0; end < 2; end++) {
                int j = ((end == 0 ? GameCanvas.dirsA : GameCanvas.altTileMap)[road]) & 0xFF;
                if (j == 255 || node == 255) continue;
                int[] p = j == node ? null : GameCanvas.getPairPath(node, j);
                // Segments from the entered end to the goal column plus ten junction segments;
                // each road on the pair path adds its length plus 20 for its two junction spans.
                int s = end == 0 ? col + 10 : len(road) - col + 10;
                for (int i = 0; p != null && i < p.length; i++) s += len(p[i]) + 20;
                if (best == 0 || s < best) best = s;
            }
            // Rest of this road and its junction, plus the best path, all as positions.
            d = ((len(track) + 10) << 11) - pos() + (best << 11);
        }
        // The target is at least one segment ahead of the current race distance.
        checkpointDistances[k] = distance + (d > 2048 ? d : 2048);
        for (int i = k + 1; i < checkpointDistances.length; i++) checkpointDistances[i] = checkpointDistances[i - 1] + 2048;
        // Slot 0 publishes its next goal for GameCanvas.
        if (slot == 0) {
            GameCanvas.targetRoad = road;
            GameCanvas.targetColumn = col;
        }
    }

    boolean isFinished() {
        return phase >= 3;
    }

    void finish() {
        phase = 3;
        locked = true;
        targetSpeed = throttle = steer = 0;
    }

    // along-road distance to o (positive: o is ahead), through the junctions at either end, else by race distance
    int distanceTo(Actor o) {
        // Same road: o's position goes to road order, then into this car's travel order.
        if (o.track == track) return flipPos(o.flipPos(o.pos())) - pos();
        // ahead reaches the end of the junction ahead; back is the negative distance to the start
        // of the junction behind.
        int ahead = ((len(track) + 10) << 11) - pos(), back = -pos() - (10 << 11);
        int behind = (reversed ? GameCanvas.altTileMap[track] : GameCanvas.dirsA[track]) & 0xFF;
        int a = o.flipPos(o.pos()), far = ((len(o.track) + 10) << 11) - a, near = a + (10 << 11);
        int j0 = GameCanvas.dirsA[o.track] & 0xFF, j1 = GameCanvas.altTileMap[o.track] & 0xFF, d = Integer.MAX_VALUE;
        // Tries all four junction matches and keeps the result with the smallest magnitude.
        if (j0 == node) d = nearer(d, ahead + near);
        if (j1 == node) d = nearer(d, ahead + far);
        if (j0 == behind) d = nearer(d, back - near);
        if (j1 == behind) d = nearer(d, back - far);
        return d != Integer.MAX_VALUE ? d : o.distance - distance;
    }

    private static int nearer(int d, int e) {
        return d == Integer.MAX_VALUE || Math.abs(e) < Math.abs(d) ? e : d;
    }

    // ---- per frame ----------------------------------------------------------------------------

    // derived fields: road-order position, junction ahead, effects level, rank key, draw order
    void updateSegment() {
        sync();
        inFirstHalfOfSegment = segmentPos < 1024;
        // Quarters of top speed, 0..4: three quarters of top gives 3, boosting above top is capped
        // at 4.
        speedBand = topSpeed > 0 && speed > 0 ? speed * 4 / topSpeed : 0;
        if (speedBand > 4) speedBand = 4;
        int[] roads = stage();
        if (roads != null && checkpointIndex < roads.length && checkpointDistances != null) {
            int n = roads.length;
            // Smaller keys rank higher: remaining laps and checkpoints in the upper bits, segments
            // still to the checkpoint below; n 4, 3 laps, lap 1, checkpoint 1 gives (2*4+3) << 12
            // = 45056 plus the gap.
            rankKey = (((GameCanvas.stageLapCounts[GameCanvas.stageIndex] - lap) * n + n - checkpointIndex) << 12)
                    + ((checkpointDistances[checkpointIndex] - distance) >> 11);
        } else if (roads == null) {
            // Without checkpoints the key is the negated race distance; once all checkpoints are
            // passed the key is left as it was.
            rankKey = -(distance >> 11);
        }
        // Depth is the negated distance from the focus car to this one.
        if (focus != null && focus != this) depth = -focus.distanceTo(this);
    }

    void refresh() {
        updateSegment();
    }

    // state timer: states 2 (waiting) and Config.bumpedState end when it runs out
    void runStateTimer(int dt) {
        if (stateTimer > 0 && (stateTimer -= dt) <= 0) {
            stateTimer = 0;
            if (state == 2 || state == Config.bumpedState) state = 0;
        }
    }

    void think(int dt) {
        runStateTimer(dt);
        aim();
        drive(dt);
    }

    void update(int dt) {
        think(dt);
        move(dt);
        updateSegment();
    }

    // bonus item: spins and bobs
    void animate(int dt) {
        // Spins a quarter of dt per tick; height is a triangle wave of 0..64 over each 512 of
        // heading, four bobs per turn.
        heading = (heading + (dt >> 2)) & 2047;
        height = baseHeight + (Math.abs((heading & 511) - 256) >> 2);
    }

    // n-th (1-based) lane set in mask, -1 if none
    int chooseLane(int mask, int n, int seg) {
        // Lanes 0..carSlot-1: mask 0b1010 with n 2 gives lane 3.
        for (int l = 0; l < GameCanvas.carSlot; l++) if ((mask >> l & 1) != 0 && --n == 0) return l;
        return -1;
    }

    // overlap on the same road: cars slow down and are pushed apart, an item (no car stats) is picked up
    boolean collide(Actor o, boolean hard) {
        if (!active || !o.active || o.track != track) return false;
        int d = distanceTo(o), w = lateral - o.lateral;
        // Overlap box: 400 units along the road and 180 across.
        if (d < -400 || d > 400 || w < -180 || w > 180) return false;
        // The receiver without stats is the item: it is switched off and the hit reported.
        if (stats == null) {
            active = false;
            return true;
        }
        speed = speed * 3 / 4;
        o.speed = o.speed * 3 / 4;
        // Pushes the cars 64 apart; nudgeX starts a 4 pixel shake that processEffects decays.
        int push = w < 0 ? -64 : 64;
        lateral += push;
        o.lateral -= push;
        nudgeX = push >> 4;
        o.nudgeX = -nudgeX;
        damage++;
        o.damage++;
        // Restarts the state timer unless the car is waiting to start.
        if (state != 2) stateTimer = Tuning.stateTime;
        bumpCount++;
        if (this == focus || o == focus) collisionPending = true;
        if (hard) {
            crashed = o.crashed = true;
            // 30 processEffects ticks with speed held at zero.
            crashTimer = o.crashTimer = 30;
            totalCrashes++;
        }
        return true;
    }

    void draw() {
        if (!visible || !drawEnabled) return;
        Sprite s = stats != null ? GameCanvas.sprites[GameCanvas.colorTable[typeIndex][1]] : null;
        if (s == null) s = bodySprite;
        if (s == null) return;
        Graphics g = GameCanvas.graphics;
        // Scale 4096 is 100%.
        int pct = scale * 100 >> 12;
        if (shadowSprite != null) shadowSprite.drawFrame(g, 0, screenX, screenBaseY, 0, pct, pct, true, true);
        s.setPalette(skin);
        // Frame 1 for headings beyond 32 either way, mirrored when steering to the negative side.
        int f = heading > 32 || heading < -32 ? 1 : 0, x = screenX + nudgeX;
        s.drawFrame(g, f, x, screenY, heading < -32 ? 1 : 0, pct, pct, true, true);
        drawnCenterX = x + s.frameWidth(f) * pct / 200; // the car as drawn: its bottom centre (GameCanvas's speed lines)
        drawnBottomY = screenY + s.frameHeight(f) * pct / 100;
    }

    // ---- all cars (placedCars) --------------------------------------------------------------

    // one tick of the timed effects: crash, spin, boost, jump, shake, height
    static void processEffects() {
        for (int i = 0; placedCars != null && i < placedCars.length; i++) {
            Actor a = placedCars[i];
            if (a == null) continue;
            if (a.crashTimer > 0 && --a.crashTimer == 0) a.crashed = false;
            // The crash keeps the car still until its timer runs out.
            if (a.crashTimer > 0) a.speed = 0;
            if (a.spinTimer > 0) {
                a.spinTimer--;
                // 128 per tick, a sixteenth of a turn.
                a.heading = (a.heading + 128) & 2047;
            }
            if (a.boostTime > 0) a.boostTime--;
            if (a.airTime > 0) a.airTime--;
            a.jumping = a.airTime > 0;
            // On the ground height eases a quarter of the remaining gap per tick.
            if (!a.jumping) a.height += (a.targetHeight - a.height) >> 2;
            // The sideways shake decays by one pixel per tick towards zero.
            a.nudgeX -= a.nudgeX > 0 ? 1 : a.nudgeX < 0 ? -1 : 0;
        }
    }

    static void updateVisibility() {
        blinkEnabled = false;
        activeCarCount = 0;
        for (int i = 0; placedCars != null && i < placedCars.length; i++) {
            Actor a = placedCars[i];
            if (a == null) continue;
            a.visible = a.active && drawEnabled;
            a.highlighted = a.active && (a.special || a.pursued);
            blinkEnabled |= a.highlighted;
            if (a.active) activeCarCount++;
        }
    }

    // counts frames since the focus car last gained a place
    static void finishFrame() {
        if (focus == null) return;
        // A lower rank number means a better place; gaining one restarts the count.
        if (focus.rank > 0 && focus.rank < lastRank) overtakeTicks = 0;
        else overtakeTicks++;
        lastRank = focus.rank;
    }

    static void resetShared() {
        // placedCars is kept; release and the level unload clear it.
        bumpCount = totalCrashes = overtakeTicks = activeCarCount = lastRank = 0;
        collisionPending = blinkEnabled = false;
        focus = null;
    }
}
