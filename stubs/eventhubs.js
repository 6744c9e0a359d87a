// Stands in for the Azure Event Hubs service, which can't be had here: AMQP 1.0 over TLS on localhost:5671, on rhea.
// Any hub is made on first use with two partitions; its events are kept in memory. Usage: node eventhubs.js <dir with key.pem, cert.pem>
'use strict';
const fs = require('fs');
const path = require('path');
const rhea = require('rhea');
const types = rhea.types;

// keep each message's encoded form, so that it is delivered with the types it was sent with
const decode = rhea.message.decode;
rhea.message.decode = (buffer) => Object.assign(decode(buffer), { raw: buffer });

const PARTITION_IDS = ['0', '1'];
const BATCH_FORMAT = 0x80013700;
const hubs = {};

function hub(name) {
	return hubs[name] || (hubs[name] = {
		created: new Date(), next: 0,
		partitions: PARTITION_IDS.map(() => ({ events: [], size: 0, receivers: [] }))
	});
}

function store(partition, raw) {
	partition.events.push({ offset: partition.size, seq: partition.events.length, time: new Date(), raw: raw });
	partition.size += raw.length;
	partition.receivers.forEach(pump);
}

// the events from where the selector filter starts: amqp.annotation.x-opt-offset > '12', >= '-1', sequence number or enqueued time
function startIndex(events, filter) {
	const match = /amqp\.annotation\.x-opt-([\w-]+) (>=?) '([^']*)'/.exec(JSON.stringify(filter || ''));
	if (!match) return events.length;
	const field = { 'offset': 'offset', 'sequence-number': 'seq', 'enqueued-time': 'time' }[match[1]];
	const from = Number(match[3]);
	const index = events.findIndex((e) => match[2] === '>=' ? Number(e[field]) >= from : Number(e[field]) > from);
	return index < 0 ? events.length : index;
}

function pump(receiver) {
	const events = receiver.partition.events;
	while (receiver.link.sendable() && receiver.next < events.length) {
		const event = events[receiver.next++];
		const writer = new types.Writer();
		writer.write(types.described_nc(types.wrap_ulong(0x72), types.wrap_symbolic_map({
			'x-opt-offset': types.wrap_string(String(event.offset)),
			'x-opt-sequence-number': types.wrap_long(event.seq),
			'x-opt-enqueued-time': types.wrap_timestamp(event.time.getTime())
		})));
		const reader = new types.Reader(event.raw);
		while (reader.remaining()) {
			const section = reader.read();
			// header and annotations sections (0x70 to 0x72) are the sender's: the annotations above take their place
			if (Number(section.descriptor.value) > 0x72) writer.write(section);
		}
		receiver.link.send(writer.toBuffer(), undefined, 0);
	}
}

function reply(context, request, body) {
	const sender = context.connection.find_sender((s) => s.remote.attach.target && s.remote.attach.target.address === request.reply_to);
	sender.send({
		correlation_id: request.message_id,
		application_properties: { 'status-code': types.wrap_int(200), 'status-description': 'OK' },
		body: body
	});
}

function management(request) {
	const props = request.application_properties;
	const h = hub(props.name);
	if (props.type === 'com.microsoft:eventhub') {
		return types.wrap_map({
			name: props.name, created_at: h.created, partition_count: types.wrap_int(PARTITION_IDS.length),
			partition_ids: types.wrap_array(PARTITION_IDS, 0xb1)
		});
	}
	const events = h.partitions[props.partition].events;
	const last = events[events.length - 1];
	return types.wrap_map({
		name: props.name, partition: props.partition,
		begin_sequence_number: types.wrap_long(0),
		last_enqueued_sequence_number: types.wrap_long(last ? last.seq : -1),
		last_enqueued_offset: last ? String(last.offset) : '-1',
		last_enqueued_time_utc: last ? last.time : new Date(0),
		is_partition_empty: !last
	});
}

const container = rhea.create_container({ id: 'eventhubs-stand-in' });

// the client receives: replies of $cbs and $management, or a partition's events
container.on('sender_open', (context) => {
	const source = context.sender.remote.attach.source;
	context.sender.set_source(source);
	const match = /^(.+)\/ConsumerGroups\/[^/]+\/Partitions\/(\d+)$/i.exec(source.address);
	if (match) {
		const partition = hub(match[1]).partitions[match[2]];
		const receiver = { link: context.sender, partition: partition, next: startIndex(partition.events, source.filter) };
		partition.receivers.push(receiver);
		context.sender.on('sendable', () => pump(receiver));
		context.sender.on('sender_close', () => partition.receivers.splice(partition.receivers.indexOf(receiver), 1));
	}
});

// the client sends: requests to $cbs and $management, or events to <hub> or <hub>/Partitions/<id>
container.on('receiver_open', (context) => {
	context.receiver.set_target(context.receiver.remote.attach.target);
});

container.on('message', (context) => {
	const address = context.receiver.remote.attach.target.address;
	const message = context.format === BATCH_FORMAT ? rhea.message.decode(context.message) : context.message;
	if (address === '$cbs') return reply(context, message);
	if (address === '$management') return reply(context, message, management(message));
	const [, name, id] = /^([^/]+)(?:\/Partitions\/(\d+))?$/i.exec(address);
	const h = hub(name);
	const annotations = message.message_annotations || {};
	let index = id !== undefined ? Number(id) : h.next++ % PARTITION_IDS.length;
	if (id === undefined && annotations['x-opt-partition-key'] !== undefined) {
		index = [...String(annotations['x-opt-partition-key'])].reduce((sum, c) => sum + c.charCodeAt(0), 0) % PARTITION_IDS.length;
	}
	const partition = h.partitions[index];
	if (context.format !== BATCH_FORMAT) return store(partition, message.raw);
	[].concat(message.body.content).forEach((raw) => store(partition, raw));
});

container.on('disconnected', () => {});

const dir = process.argv[2];
container.listen({
	host: 'localhost', port: 5671, transport: 'tls',
	key: fs.readFileSync(path.join(dir, 'key.pem')), cert: fs.readFileSync(path.join(dir, 'cert.pem'))
});
