/**
 * Copies each alive particle's current position, velocity or both into its prev fields, chosen by
 * the two flags; with both false nothing changes. Whether prev values mean the previous step
 * depends on this operation's place in the system's operation list, since update applies
 * operations in order.
 */
class ParticleHistoryOperation extends ParticleOperation {

  boolean trackPositions;
  boolean trackVelocities;

  ParticleHistoryOperation(boolean trackPositions, boolean trackVelocities) {
    this.trackPositions = trackPositions;
    this.trackVelocities = trackVelocities;
  }

  public void apply(ParticleSystem ps) {
    Particle[] particles = ps.particles;

    // Only copy the values that are tracked.
    if (trackPositions) {
      Particle particle;
      for (int i = 0; i < ps.aliveCount; ++i) {
        particle = particles[i];
        particle.prevPosX = particle.posX;
        particle.prevPosY = particle.posY;
        particle.prevPosZ = particle.posZ;
      }
    }

    if (trackVelocities) {
      Particle particle;
      for (int i = 0; i < ps.aliveCount; ++i) {
        particle = particles[i];
        particle.prevVelX = particle.velX;
        particle.prevVelY = particle.velY;
        particle.prevVelZ = particle.velZ;
      }
    }
  }
}
