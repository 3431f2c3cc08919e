// Prints the ESTree `Program` of a JavaScript file as JSON on stdout: node babel.js <file>
// Every node carries loc, range, start and end; JSX is parsed.
const fs = require('fs');
const { parse } = require('@babel/parser');

const file = process.argv[2];
try {
    const ast = parse(fs.readFileSync(file, 'utf8'), {
        sourceType: 'unambiguous',
        ranges: true,
        plugins: ['jsx', ['estree', { classFeatures: true }]]
    });
    // BigInt literal values have no JSON form; they are written as their digits.
    process.stdout.write(JSON.stringify(ast.program, (k, v) => typeof v === 'bigint' ? v.toString() : v));
} catch (e) {
    console.error(`${file}: ${e.message}`);
    process.exitCode = 1;
}
