// Stands in for the object store (MinIO, S3 API) that UploaderApp publishes updates to and UpdaterApp
// reads them from and backs the till's settings up to: the npm package s3rver on 127.0.0.1.
// Usage: node stubs/s3rver.js [port, default 4568] [data directory, default target/s3rver]
// It makes the buckets quaroria-bom-b2b (updates, read without keys) and rms-config (the default bucket
// of MinioUtils) and stores the objects as files under the data directory.
const S3rver = require('s3rver');

const [port = '4568', directory = 'target/s3rver'] = process.argv.slice(2);

const server = new S3rver({
  address: '127.0.0.1',
  port: Number(port),
  directory,
  silent: true,
  configureBuckets: [{ name: 'quaroria-bom-b2b' }, { name: 'rms-config' }],
});
// The MinIO client reads an answer only in the S3 namespace, which s3rver leaves out of some (e.g. the
// start of a multipart upload, used for files over 5 MB): add it, before s3rver's routes, to every answer
// that has none.
server.middleware.splice(server.middleware.length - 1, 0, async (ctx, next) => {
  await next();
  const root = ctx.body && Object.getPrototypeOf(ctx.body) === Object.prototype && Object.values(ctx.body)[0];
  if (root && typeof root === 'object' && !root['@']) {
    root['@'] = { xmlns: 'http://s3.amazonaws.com/doc/2006-03-01/' };
  }
});
server
  .run()
  .then(({ address, port }) => console.log('S3rver listening on %s:%d', address, port));
