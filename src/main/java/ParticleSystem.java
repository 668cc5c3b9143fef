class ParticleSystem {
  Particle[] particles;
  // Number of preallocated particles, dead and/or alive.
  int capacity;
  // Number of particles in the particles array that are currently
  // alive.
  int aliveCount;
  // Set to -1 on creation.
  int spawnMark;
  // Set to -1 on creation.
  int killMark;
  // Time step for this particle system object.
  float timeStep;
  // Particle lifetime range; copied into an emitter when it is
  // created.
  float minLifetime;
  float maxLifetime;
  // Generator for previous birth positions; copied into an emitter
  // when it is created.
  ShapeSampler prevPositionGenerator;
  // Used to initialize particle velocities when new particles are
  // born; copied into an emitter when it is created.
  ShapeSampler velocityGenerator;
  // Base age for new particles; copied into an emitter when it is
  // created.
  float baseAge;
  // Operations to apply on particles.
  ParticleOperation[] operations;
  // Size of the operations array.
  int operationCapacity;
  // Number of operations that have been added.
  int operationCount;
  // How SceneRenderer.applyPointSprites draws the particles; passed to
  // the constructor.
  int drawStyle;
  // Scratch matrix.
  float[] scratchMatrix = new float[12];
  // Transformation matrix applied to new particles when they are
  // spawned.
  float[] transform = new float[12];
  // Whether to rotate particle initial velocities by the transform
  // matrix during spawning.  If set to false, new particle velocity
  // vectors are left as is.  On creation of a new particle system
  // object, this defaults to false.
  boolean rotateVelocities;
  // Whether the particle previous positions at birth time always are
  // assigned the same value as the particles' initial positions.  On
  // creation of a new particle system object, this defaults to true.
  boolean sharePrevious = true;

  /**
   * Add a particle to the particle system.
   * Returns true if successful and false if the particle system is
   * already full.
   * @param pos position of the new particle
   * @param pos_prev previous position of the new particle
   * @param vel velocity vector to set on new particle.
   * @param vel_prev previous velocity vector to set on new particle.
   * @param color RGB color argument with which to color the particle
   * @param lifetime of the particle
   * @param mass of the particle
   * @param age of the particle
   */
  public boolean addParticle(float[] pos,
                             float[] pos_prev,
                             float[] vel,
                             float[] vel_prev,
                             float[] color,
                             float lifetime, float mass,
                             float age) {
    // Don't buffer overflow.
    if (aliveCount >= capacity) {
      return false;
    }

    // Set particle current and previous positions, velocities, colors,
    // lifetime, mass and age.
    particles[aliveCount].posX = pos[0];
    particles[aliveCount].posY = pos[1];
    particles[aliveCount].posZ = pos[2];
    particles[aliveCount].prevPosX = pos_prev[0];
    particles[aliveCount].prevPosY = pos_prev[1];
    particles[aliveCount].prevPosZ = pos_prev[2];
    particles[aliveCount].velX = vel[0];
    particles[aliveCount].velY = vel[1];
    particles[aliveCount].velZ = vel[2];
    particles[aliveCount].prevVelX = vel_prev[0];
    particles[aliveCount].prevVelY = vel_prev[1];
    particles[aliveCount].prevVelZ = vel_prev[2];
    particles[aliveCount].colorR = color[0];
    particles[aliveCount].colorG = color[1];
    particles[aliveCount].colorB = color[2];
    particles[aliveCount].lifetime = lifetime;
    particles[aliveCount].mass = mass;
    particles[aliveCount].age = age;
    ++aliveCount;
    return true;
  }

  /**
   * Apply all operations associated with the particle system to the
   * particles.
   */
  public void update() {
    for (int i = 0; i < operationCount; ++i) {
      operations[i].apply(this);
    }
  }

  /**
   * Set the particle lifetime range.
   * @param min lifetime
   * @param max lifetime
   */
  public void setLifetimeRange(float min, float max) {
    if (min < max) {
      minLifetime = min;
      maxLifetime = max;
    }
    else {
      minLifetime = max;
      maxLifetime = min;
    }
  }

  /**
   * Set velocity generator that is used to initialize particle
   * velocities at birth time.
   * @param type shape type of the generator
   * @param p1 first param - dependent on type
   * @param p2 second param - dependent on type
   * @param p3 third param - dependent on type
   * @param p4 fourth param - dependent on type
   * @param p5 fifth param - dependent on type
   * @param p6 sixth param - dependent on type
   * @param u1 first u param - dependent on type
   * @param u2 second u param - dependent on type
   * @param u3 third u param - dependent on type
   */
  public void setVelocityGenerator(int type, float p1, float p2,
                                   float p3, float p4, float p5,
                                   float p6, float u1, float u2, float u3) {
    velocityGenerator = new ShapeSampler(type, p1, p2, p3, p4, p5, p6, u1, u2, u3);
  }

  /**
   * Remove particle with the specified index by swapping it with the
   * last alive particle.
   */
  public void removeParticle(int index) {
    --aliveCount;
    Particle temp = particles[index];
    particles[index] = particles[aliveCount];
    particles[aliveCount] = temp;
  }

  /**
   * Constructor.
   * @param capacity of new particle system (this refers to the number of
   *   particles allocated).
   * @param opCapacity number of simulation operations to preallocate.
   * @param drawStyle how the particles are drawn.
   */
  public ParticleSystem(int capacity, int opCapacity, int drawStyle) {
    baseAge = 0.0f;
    timeStep = 1.0f;
    rotateVelocities = false;

    // Preallocate particles.
    particles = new Particle[capacity];
    for (int i = 0; i < capacity; ++i) {
      particles[i] = new Particle();
    }

    aliveCount = 0;
    this.capacity = capacity;
    spawnMark = -1;
    killMark = -1;
    operationCount = 0;
    operations = new ParticleOperation[opCapacity];
    this.operationCapacity = opCapacity;
    this.drawStyle = drawStyle;
  }
}
