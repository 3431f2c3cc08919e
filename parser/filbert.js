// Prints the `Program` that filbert makes of a Python file as JSON on stdout: node filbert.js <file>
// filbert gives loc and range; start and end are added on every node from its range.
const fs = require('fs');
const filbert = require('filbert');

function addStartEnd(node) {
    if (Array.isArray(node)) {
        node.forEach(addStartEnd);
    } else if (node && typeof node === 'object') {
        if (Array.isArray(node.range) && node.type) {
            node.start = node.range[0];
            node.end = node.range[1];
        }
        Object.keys(node).forEach(k => k !== 'loc' && k !== 'range' && addStartEnd(node[k]));
    }
}

const file = process.argv[2];
try {
    const program = filbert.parse(fs.readFileSync(file, 'utf8'), { locations: true, ranges: true });
    addStartEnd(program);
    process.stdout.write(JSON.stringify(program));
} catch (e) {
    console.error(`${file}: ${e.message}`);
    process.exitCode = 1;
}
