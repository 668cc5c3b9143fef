class ParticleEmitter extends ParticleOperation {

  float emitRate;
  // Scratch buffer for a sampled birth position.
  float[] position = new float[3];
  // Scratch buffer for a sampled previous birth position. Only used
  // if sharePrevious is false.
  float[] prevPosition = new float[3];
  // Used to sample particle birth position.
  ShapeSampler positionGenerator;
  // Used to sample the previous birth position. Only used if
  // sharePrevious is false.
  ShapeSampler prevPositionGenerator;
  // Lifetime range for new particles.
  float minLifetime;
  float maxLifetime;
  // Color of newly spawned particles.
  float[] color = new float[3];
  // Mass of newly spawned particles.
  float mass;
  // Scratch buffer for a sampled initial velocity.
  float[] velocity = new float[3];
  // Generates initial particle velocities.
  ShapeSampler velocityGenerator;
  // Initial age for new particles, copied from the particle system.
  float startAge;
  // Whether new particles get their birth position as previous
  // position too. Copied from the particle system.
  boolean sharePrevious;

  ParticleEmitter(ParticleSystem ps, int emitRate, int positionGenIndex,
                  float p1, float p2, float p3, float p4, float p5, float p6,
                  float u1, float u2, float u3) {
    this.emitRate = emitRate;
    positionGenerator = new ShapeSampler(positionGenIndex, p1, p2, p3, p4, p5,
                                         p6, u1, u2, u3);
    prevPositionGenerator = ps.prevPositionGenerator;
    minLifetime = ps.minLifetime;
    maxLifetime = ps.maxLifetime;
    velocityGenerator = ps.velocityGenerator;
    startAge = ps.baseAge;
    sharePrevious = ps.sharePrevious;
  }

  public void apply(ParticleSystem ps) {
    int numSpawned = (int) Math.floor(emitRate * ps.timeStep);
    if (ps.aliveCount + numSpawned > ps.capacity) {
      numSpawned = ps.capacity - ps.aliveCount; // Enforce particle limit.
    }

    float[] transform = ps.transform;
    float m0 = transform[0];
    float m1 = transform[1];
    float m2 = transform[2];
    float m4 = transform[3];
    float m5 = transform[4];
    float m6 = transform[5];
    float m8 = transform[6];
    float m9 = transform[7];
    float m10 = transform[8];
    float m12 = transform[9];
    float m13 = transform[10];
    float m14 = transform[11];
    float pbx, pby, pbz;
    float vx, vy, vz;

    float sampledLifetime;

    boolean rotateVelocities = ps.rotateVelocities;

    if (sharePrevious) {

      // The birth position is used as previous position too.
      for (int i = 0; i < numSpawned; ++i) {
        positionGenerator.sample(position);
        velocityGenerator.sample(velocity);

        pbx = position[0];
        pby = position[1];
        pbz = position[2];

        // Transform particle birth positions by the system transform.
        position[0] = pbx * m0 + pby * m4 + pbz * m8 + m12;
        position[1] = pbx * m1 + pby * m5 + pbz * m9 + m13;
        position[2] = pbx * m2 + pby * m6 + pbz * m10 + m14;

        if (rotateVelocities) {
          // Rotate velocity vectors by the system transform.
          vx = velocity[0];
          vy = velocity[1];
          vz = velocity[2];
          velocity[0] = vx * m0 + vy * m4 + vz * m8;
          velocity[1] = vx * m1 + vy * m5 + vz * m9;
          velocity[2] = vx * m2 + vy * m6 + vz * m10;
        }

        if (minLifetime == maxLifetime) {
          sampledLifetime = minLifetime;
        }
        else {
          sampledLifetime = (float) Math.random() * (maxLifetime - minLifetime) +
              minLifetime;
        }

        ps.addParticle(position, position, velocity, velocity, color,
                       sampledLifetime, mass, startAge);
      }
    }
    else {

      // The previous birth position is sampled separately.
      for (int i = 0; i < numSpawned; ++i) {
        positionGenerator.sample(position);
        prevPositionGenerator.sample(prevPosition);
        velocityGenerator.sample(velocity);

        pbx = position[0];
        pby = position[1];
        pbz = position[2];

        // Transform particle birth positions by the system transform.
        position[0] = pbx * m0 + pby * m4 + pbz * m8 + m12;
        position[1] = pbx * m1 + pby * m5 + pbz * m9 + m13;
        position[2] = pbx * m2 + pby * m6 + pbz * m10 + m14;

        pbx = prevPosition[0];
        pby = prevPosition[1];
        pbz = prevPosition[2];

        // Transform previous particle birth positions by the system
        // transform.
        prevPosition[0] = pbx * m0 + pby * m4 + pbz * m8 + m12;
        prevPosition[1] = pbx * m1 + pby * m5 + pbz * m9 + m13;
        prevPosition[2] = pbx * m2 + pby * m6 + pbz * m10 + m14;

        if (rotateVelocities) {
          // Rotate velocity vectors by the system transform.
          vx = velocity[0];
          vy = velocity[1];
          vz = velocity[2];
          velocity[0] = vx * m0 + vy * m4 + vz * m8;
          velocity[1] = vx * m1 + vy * m5 + vz * m9;
          velocity[2] = vx * m2 + vy * m6 + vz * m10;
        }

        if (minLifetime == maxLifetime) {
          sampledLifetime = minLifetime;
        }
        else {
          sampledLifetime = (float) Math.random() * (maxLifetime - minLifetime) +
              minLifetime;
        }

        ps.addParticle(position, prevPosition, velocity, velocity, color,
                       sampledLifetime, mass, startAge);
      }
    }
  }
}
